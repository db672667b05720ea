/*
 * Holds integer identifiers grouped by kind in static nested holder classes. Styleable adds small
 * int values and int arrays. Nothing here computes; other code reads these fields by name. Each
 * class has only a private constructor, so none is instantiated. The fields are public static but
 * not final, so they are not compile-time constants and each use reads the field at run time.
 */
package com.galsario.utils.mail;

public final class AppResources {
    private AppResources() {
    }

    /**
     * A single entry. Nothing in this file gives the numbers a meaning, so they are passed on as
     * they stand rather than used to derive anything.
     */
    public final static class Animators {
        public static int animatorA = 2131361866;

        private Animators() {
        }
    }

    /**
     * Values ascend in declaration order, but the steps vary: attrB to attrC skips 2130969112, and
     * attrL to attrM jumps by 351. No entry can be reached by adding an offset to another.
     */
    public final static class Attrs {
        /**
         * This same number is the fourth entry of Styleable.styleableArrayD, and several other
         * Attrs values also appear inside Styleable's arrays.
         */
        public static int attrA = 2130968628;
        public static int attrB = 2130969111;
        public static int attrC = 2130969113;
        public static int attrD = 2130969114;
        public static int attrE = 2130969116;
        public static int attrF = 2130969117;
        public static int attrG = 2130969118;
        public static int attrH = 2130969119;
        public static int attrI = 2130969120;
        public static int attrJ = 2130969121;
        public static int attrK = 2130969122;
        public static int attrL = 2130969123;
        public static int attrM = 2130969474;
        public static int attrN = 2130969551;
        public static int attrO = 2130969604;
        public static int attrP = 2130969877;

        private Attrs() {
        }
    }

    /**
     * Two adjacent pairs: boolA and boolB differ by 1, as do boolC and boolD, and boolC lies 760
     * above boolB.
     */
    public final static class Bools {
        public static int boolA = 2131099675;
        public static int boolB = 2131099676;
        public static int boolC = 2131100436;
        public static int boolD = 2131100437;

        private Bools() {
        }
    }

    /**
     * Two contiguous runs, each value one apart: dimenA to dimenG cover 2131165277 to 2131165283,
     * and the fifteen fields dimenH to dimenV cover 2131165973 to 2131165987.
     */
    public final static class Dimens {
        public static int dimenA = 2131165277;
        public static int dimenB = 2131165278;
        public static int dimenC = 2131165279;
        public static int dimenD = 2131165280;
        public static int dimenE = 2131165281;
        public static int dimenF = 2131165282;
        public static int dimenG = 2131165283;
        public static int dimenH = 2131165973;
        public static int dimenI = 2131165974;
        public static int dimenJ = 2131165975;
        public static int dimenK = 2131165976;
        public static int dimenL = 2131165977;
        public static int dimenM = 2131165978;
        public static int dimenN = 2131165979;
        public static int dimenO = 2131165980;
        public static int dimenP = 2131165981;
        public static int dimenQ = 2131165982;
        public static int dimenR = 2131165983;
        public static int dimenS = 2131165984;
        public static int dimenT = 2131165985;
        public static int dimenU = 2131165986;
        public static int dimenV = 2131165987;

        private Dimens() {
        }
    }

    /**
     * The values are consecutive except between drawableH and drawableI, which skips 2131231044,
     * so twelve entries span thirteen values.
     */
    public final static class Drawables {
        public static int drawableA = 2131231036;
        public static int drawableB = 2131231037;
        public static int drawableC = 2131231038;
        public static int drawableD = 2131231039;
        public static int drawableE = 2131231040;
        public static int drawableF = 2131231041;
        public static int drawableG = 2131231042;
        public static int drawableH = 2131231043;
        public static int drawableI = 2131231045;
        public static int drawableJ = 2131231046;
        public static int drawableK = 2131231047;
        public static int drawableL = 2131231048;

        private Drawables() {
        }
    }

    /**
     * Fields are ordered alphabetically by name, not by value: idA0 at 2131296772 sits between idA
     * and idB, so declaration order says nothing about numeric order.
     */
    public final static class Ids {
        /**
         * idA to idZ run upward from here, with 2131296273 skipped before idB. idUpperA to
         * idUpperG continue the run at 2131296299 to 2131296305.
         */
        public static int idA = 2131296272;
        public static int idA0 = 2131296772;
        public static int idB = 2131296274;
        public static int idB0 = 2131296861;
        public static int idC = 2131296275;
        public static int idC0 = 2131296862;
        public static int idD = 2131296276;
        public static int idD0 = 2131296969;
        public static int idE = 2131296277;
        public static int idE0 = 2131296970;
        public static int idF = 2131296278;
        public static int idF0 = 2131296971;
        public static int idG = 2131296279;
        public static int idG0 = 2131296972;
        public static int idH = 2131296280;
        public static int idH0 = 2131296973;
        public static int idI = 2131296281;
        public static int idI0 = 2131296974;
        public static int idJ = 2131296282;
        public static int idJ0 = 2131296975;
        public static int idK = 2131296283;
        public static int idK0 = 2131296976;
        public static int idL = 2131296284;
        public static int idL0 = 2131296977;
        public static int idM = 2131296285;
        public static int idM0 = 2131296978;
        public static int idN = 2131296286;
        public static int idN0 = 2131296979;
        public static int idO = 2131296287;
        public static int idO0 = 2131296980;
        public static int idP = 2131296288;
        public static int idP0 = 2131296981;
        public static int idQ = 2131296289;
        public static int idQ0 = 2131296982;
        public static int idR = 2131296290;
        public static int idR0 = 2131296983;
        public static int idS = 2131296291;
        /**
         * idS0 and idT0 leave the consecutive run from idD0 to idR0 (2131296969 to 2131296983) and
         * jump to 2131297006 and 2131297014.
         */
        public static int idS0 = 2131297006;
        public static int idT = 2131296292;
        public static int idT0 = 2131297014;
        public static int idU = 2131296293;
        public static int idUpperA = 2131296299;
        public static int idUpperB = 2131296300;
        public static int idUpperC = 2131296301;
        public static int idUpperD = 2131296302;
        public static int idUpperE = 2131296303;
        public static int idUpperF = 2131296304;
        public static int idUpperG = 2131296305;
        public static int idUpperH = 2131296321;
        public static int idUpperI = 2131296324;
        public static int idUpperJ = 2131296325;
        public static int idUpperK = 2131296331;
        public static int idUpperL = 2131296332;
        public static int idUpperM = 2131296363;
        public static int idUpperN = 2131296393;
        public static int idUpperO = 2131296438;
        public static int idUpperP = 2131296495;
        public static int idUpperQ = 2131296575;
        public static int idUpperR = 2131296603;
        public static int idUpperS = 2131296605;
        public static int idUpperT = 2131296624;
        public static int idUpperU = 2131296638;
        public static int idUpperV = 2131296651;
        public static int idUpperW = 2131296652;
        public static int idUpperX = 2131296768;
        public static int idUpperY = 2131296770;
        public static int idUpperZ = 2131296771;
        public static int idV = 2131296294;
        public static int idW = 2131296295;
        public static int idX = 2131296296;
        public static int idY = 2131296297;
        public static int idZ = 2131296298;

        private Ids() {
        }
    }

    /**
     * layoutB and layoutC, layoutD and layoutE, and layoutF and layoutG are each pairs one apart,
     * while layoutA stands alone, 98 below layoutB.
     */
    public final static class Layouts {
        public static int layoutA = 2131492901;
        public static int layoutB = 2131492999;
        public static int layoutC = 2131493000;
        public static int layoutD = 2131493009;
        public static int layoutE = 2131493010;
        public static int layoutF = 2131493014;
        public static int layoutG = 2131493015;

        private Layouts() {
        }
    }

    public final static class Strings {
        public static int stringA = 2131886811;

        private Strings() {
        }
    }

    /**
     * styleA to styleE lie close together, while styleF and styleG, one apart, lie 366 above
     * styleE.
     */
    public final static class Styles {
        public static int styleA = 2131952129;
        public static int styleB = 2131952130;
        public static int styleC = 2131952132;
        public static int styleD = 2131952135;
        public static int styleE = 2131952137;
        public static int styleF = 2131952503;
        public static int styleG = 2131952504;

        private Styles() {
        }
    }

    /**
     * Unlike the other holders, the int fields here are small values from 0 to 11 that restart at
     * 0 several times, so the same number belongs to different runs. The int[] fields mix smaller
     * numbers such as 16843173 with larger ones like those in Attrs.
     */
    public final static class Styleable {
        public static int styleableUpperA = 7;
        public static int styleableUpperB = 8;
        public static int styleableUpperC = 9;
        /**
         * A run starts here at 0 and climbs through styleableK at 6 to styleableUpperP at 11.
         * styleableUpperA to styleableUpperC already took 7 to 9, so 7, 8 and 9 each appear twice.
         */
        public static int styleableUpperE = 0;
        public static int styleableF = 1;
        public static int styleableG = 2;
        public static int styleableH = 3;
        public static int styleableI = 4;
        public static int styleableJ = 5;
        public static int styleableK = 6;
        public static int styleableUpperL = 7;
        public static int styleableUpperM = 8;
        public static int styleableUpperN = 9;
        public static int styleableUpperO = 10;
        public static int styleableUpperP = 11;
        /**
         * Shorter runs follow, each beginning with a reset to 0: 0 to 1 twice, then 0 to 4, 0 to 7
         * and 0 to 6.
         */
        public static int styleableUpperR = 0;
        public static int styleableUpperS = 1;
        public static int styleableB = 0;
        public static int styleableC = 1;
        public static int styleableE = 0;
        public static int styleableF2 = 1;
        public static int styleableG2 = 2;
        public static int styleableH2 = 3;
        public static int styleableI2 = 4;
        public static int styleableK2 = 0;
        public static int styleableL = 1;
        public static int styleableM = 2;
        public static int styleableN = 3;
        public static int styleableO = 4;
        public static int styleableP = 5;
        public static int styleableQ = 6;
        public static int styleableR = 7;
        public static int styleableT = 0;
        public static int styleableU = 1;
        public static int styleableV = 2;
        public static int styleableW = 3;
        public static int styleableX = 4;
        public static int styleableY = 5;
        public static int styleableZ = 6;
        /**
         * Holds the values of attrN and attrO, in that order.
         */
        public static int[] styleableArrayA = {2130969551, 2130969604};
        /**
         * Five entries: three smaller values, then attrA, then 2130969235, which has no Attrs
         * field.
         */
        public static int[] styleableArrayD = {16843173, 16843551, 16844359, 2130968628, 2130969235};
        /**
         * Eight entries: attrC, attrD, 2130969115 (which has no Attrs field), then attrE through
         * attrI.
         */
        public static int[] styleableArrayJ = {2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120};
        /**
         * Ten entries: five smaller values followed by attrB, attrJ, attrK, attrL and attrP.
         */
        public static int[] styleableArrayS = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969111, 2130969121, 2130969122, 2130969123, 2130969877};
        public static int[] styleableArrayUpperD = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] styleableArrayUpperQ = {16843173, 16844052};

        private Styleable() {
        }
    }
}
