/*
 * Holds resource id constants grouped by kind, each group in a nested holder that cannot be
 * instantiated. The fields are public static but not final, so callers read them at run time
 * instead of having them inlined, and they can be reassigned. The Styleables arrays list attribute
 * ids taken from Attrs, and each index field is a position within the array declared just above
 * it.
 */
package resids;

public final class AppResources {

    private AppResources() {
    }

    /**
     * Attribute ids; each of these values appears again in one of the Styleables arrays.
     */
    public static final class Attrs {
        private Attrs() {
        }

        public static int attrA = 2130968733;
        public static int attrB = 2130968795;
        public static int attrC = 2130968870;
        public static int attrD = 2130969178;
        public static int attrE = 2130969179;
        public static int attrF = 2130969574;
    }

    /**
     * Colour ids, consecutive from colorA to colorK.
     */
    public static final class Colors {
        private Colors() {
        }

        public static int colorA = 2131099704;
        public static int colorB = 2131099705;
        public static int colorC = 2131099706;
        public static int colorD = 2131099707;
        public static int colorE = 2131099708;
        public static int colorF = 2131099709;
        public static int colorG = 2131099710;
        public static int colorH = 2131099711;
        public static int colorI = 2131099712;
        public static int colorJ = 2131099713;
        public static int colorK = 2131099714;
    }

    /**
     * Drawable ids. drawableA through drawableS are consecutive, and drawableT and drawableU
     * follow after a gap.
     */
    public static final class Drawables {
        private Drawables() {
        }

        public static int drawableA = 2131230861;
        public static int drawableB = 2131230862;
        public static int drawableC = 2131230863;
        public static int drawableD = 2131230864;
        public static int drawableE = 2131230865;
        public static int drawableF = 2131230866;
        public static int drawableG = 2131230867;
        public static int drawableH = 2131230868;
        public static int drawableI = 2131230869;
        public static int drawableJ = 2131230870;
        public static int drawableK = 2131230871;
        public static int drawableL = 2131230872;
        public static int drawableM = 2131230873;
        public static int drawableN = 2131230874;
        public static int drawableO = 2131230875;
        public static int drawableP = 2131230876;
        public static int drawableQ = 2131230877;
        public static int drawableR = 2131230878;
        public static int drawableS = 2131230879;
        public static int drawableT = 2131230888;
        public static int drawableU = 2131230889;
    }

    /**
     * Id constants; no two of them share a value.
     */
    public static final class Ids {
        private Ids() {
        }

        public static int idA = 2131296344;
        public static int idB = 2131296345;
        public static int idC = 2131296364;
        public static int idD = 2131296477;
        public static int idE = 2131296606;
        public static int idF = 2131296650;
        public static int idG = 2131296767;
        public static int idH = 2131296944;
        public static int idI = 2131297071;
    }

    /**
     * String ids. The step from stringH to stringI skips one value; the rest are consecutive.
     */
    public static final class Strings {
        private Strings() {
        }

        public static int stringA = 2131886220;
        public static int stringB = 2131886221;
        public static int stringC = 2131886222;
        public static int stringD = 2131886223;
        public static int stringE = 2131886224;
        public static int stringF = 2131886225;
        public static int stringG = 2131886226;
        public static int stringH = 2131886227;
        public static int stringI = 2131886229;
        public static int stringJ = 2131886230;
        public static int stringK = 2131886231;
        public static int stringL = 2131886232;
        public static int stringM = 2131886233;
        public static int stringN = 2131886234;
        public static int stringO = 2131886235;
        public static int stringP = 2131886236;
        public static int stringQ = 2131886237;
    }

    public static final class Styleables {
        private Styleables() {
        }

        /**
         * styleableSetA holds the values of attrB, attrD and attrE in ascending order. indexB,
         * indexC and indexD are positions 0 to 2 in it, so styleableSetA[indexC] equals attrD.
         * Reordering the array means updating these indexes too.
         */
        public static int[] styleableSetA = {2130968795, 2130969178, 2130969179};
        public static int indexB = 0;
        public static int indexC = 1;
        public static int indexD = 2;

        /**
         * styleableSetB holds attrA, attrC and attrF in that order. indexF, indexG and indexH
         * address them, so, for example, styleableSetB[indexH] equals attrF.
         */
        public static int[] styleableSetB = {2130968733, 2130968870, 2130969574};
        public static int indexF = 0;
        public static int indexG = 1;
        public static int indexH = 2;
    }
}
