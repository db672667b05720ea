/*
 * Holds integer resource ids as plain static fields, grouped by kind into nested holders, with
 * StyleableIds pairing attribute-id arrays with index fields that name positions in them. Every
 * value is a literal read directly by callers; nothing is computed. An index field is tied to the
 * array it is named after, so the two must change together. Because no field is final, callers
 * read each value at run time rather than having it copied in at compile time, so an edited value
 * reaches them without recompiling.
 */
package moduleresources;

/**
 * AppResIds -- resource ids of this module
 */
public final class AppResIds {

    /**
     * Private and empty so the outer class is never instantiated and only acts as a namespace;
     * every nested holder blocks instantiation the same way.
     */
    private AppResIds() {
    }

    /**
     * Each array comes with index fields where attrsX_N holds N, so attrsX[attrsX_N] reads that
     * position. All arrays keep their values in ascending order, and each run of indices spans
     * exactly 0 to length minus one.
     */
    public final static class StyleableIds {

        private StyleableIds() {}

        /**
         * Five entries, indexed attrsFirst_0 to attrsFirst_4; attrsFirst[attrsFirst_3] is
         * 2130968628, equal to AttrIds.attr_7f040034, and index 0 holds the same value as
         * attrsFifth[0].
         */
        static public int[] attrsFirst =  {
                16843173, 16843551, 16844359, 2130968628, 2130969235
        };

        /**
         * Eight consecutive values from 2130969113 to 2130969120; all but 2130969115 and
         * 2130969120 also exist as AttrIds fields.
         */
        static public int[] attrsSecond = {
                2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120
        };

        /**
         * Ten entries; positions attrsThird_5 to attrsThird_9 hold the values of attr_7f040217,
         * attr_7f040221, attr_7f040222, attr_7f040223 and attr_7f040515, in that order.
         */
        static public int[] attrsThird = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130969111, 2130969121, 2130969122, 2130969123, 2130969877
        };

        /**
         * Twelve entries, the longest array, so its indices stop at attrsFourth_11; position 12 or
         * higher throws ArrayIndexOutOfBoundsException.
         */
        static public int[] attrsFourth = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };

        /**
         * Two entries; index 0 shares its value with attrsFirst[0].
         */
        static public int[] attrsFifth = {
                16843173, 16844052
        };

        // Indices into attrsFourth
        static public int attrsFourth_0 = 0;
        /**
         * Worked example: attrsFourth[attrsFourth_3] reads attrsFourth[3], which is 16843170.
         * Inserting a value before position 3 means raising this field and each later one by one;
         * otherwise lookups quietly return the neighbouring value.
         */
        static public int attrsFourth_1 = 1;
        static public int attrsFourth_2 = 2;
        static public int attrsFourth_3 = 3;
        static public int attrsFourth_4 = 4;
        static public int attrsFourth_5 = 5;
        static public int attrsFourth_6 = 6;
        static public int attrsFourth_7 = 7;
        static public int attrsFourth_8 = 8;
        static public int attrsFourth_9 = 9;
        static public int attrsFourth_10 = 10;
        static public int attrsFourth_11 = 11;
        // Indices into attrsFifth
        static public int attrsFifth_0 = 0;
        static public int attrsFifth_1 = 1;
        // Indices into attrsFirst
        static public int attrsFirst_0 = 0;
        static public int attrsFirst_1 = 1;
        static public int attrsFirst_2 = 2;
        static public int attrsFirst_3 = 3;
        /**
         * Last valid index of attrsFirst, matching its five entries.
         */
        static public int attrsFirst_4 = 4;
        // Indices into attrsSecond
        static public int attrsSecond_0 = 0;
        static public int attrsSecond_1 = 1;
        static public int attrsSecond_2 = 2;
        static public int attrsSecond_3 = 3;
        static public int attrsSecond_4 = 4;
        static public int attrsSecond_5 = 5;
        static public int attrsSecond_6 = 6;
        static public int attrsSecond_7 = 7;
        // Indices into attrsThird
        static public int attrsThird_0 = 0;
        static public int attrsThird_1 = 1;
        static public int attrsThird_2 = 2;
        static public int attrsThird_3 = 3;
        static public int attrsThird_4 = 4;
        static public int attrsThird_5 = 5;
        static public int attrsThird_6 = 6;
        static public int attrsThird_7 = 7;
        static public int attrsThird_8 = 8;
        static public int attrsThird_9 = 9;
    }

    /**
     * Used by field name only; the first two values are larger than all the following ones, which
     * ascend, so the listing order is not numeric.
     */
    public final static class ViewIds {

        private ViewIds() {}

        static public int id_7f0902ee = 2131297006;
        static public int id_7f0902f6 = 2131297014;
        static public int id_7f090041 = 2131296321;
        static public int id_7f090044 = 2131296324;
        static public int id_7f090045 = 2131296325;
        static public int id_7f09004b = 2131296331;
        static public int id_7f09004c = 2131296332;
        static public int id_7f09006b = 2131296363;
        static public int id_7f090089 = 2131296393;
        static public int id_7f0900b6 = 2131296438;
        static public int id_7f09013f = 2131296575;
        static public int id_7f09015b = 2131296603;
        static public int id_7f09015d = 2131296605;
        static public int id_7f090170 = 2131296624;
        static public int id_7f09017e = 2131296638;
        static public int id_7f09018b = 2131296651;
        static public int id_7f09018c = 2131296652;
        static public int id_7f090200 = 2131296768;
        static public int id_7f090202 = 2131296770;
        static public int id_7f090203 = 2131296771;
        static public int id_7f090204 = 2131296772;
        static public int id_7f09025d = 2131296861;
        static public int id_7f09025e = 2131296862;
        static public int id_7f0902d2 = 2131296978;
        static public int id_7f0902d3 = 2131296979;
        static public int id_7f0902d4 = 2131296980;
        static public int id_7f0902d6 = 2131296982;
        static public int id_7f0902d7 = 2131296983;
    }

    public final static class StringIds {

        private StringIds() {}

        static public int string_7f1202db = 2131886811;
    }

    public final static class StyleIds {

        private StyleIds() {}

        static public int style_7f130201 = 2131952129;
        static public int style_7f130202 = 2131952130;
        static public int style_7f130204 = 2131952132;
        static public int style_7f130207 = 2131952135;
        static public int style_7f130209 = 2131952137;
        static public int style_7f130377 = 2131952503;
        static public int style_7f130378 = 2131952504;
    }

    /**
     * Every value here also sits in attrsFirst, attrsSecond or attrsThird, so editing one means
     * editing the matching array entry to keep them in step.
     */
    public final static class AttrIds {

        private AttrIds() {}

        static public int attr_7f040034 = 2130968628;
        static public int attr_7f040217 = 2130969111;
        static public int attr_7f040219 = 2130969113;
        static public int attr_7f04021a = 2130969114;
        static public int attr_7f04021c = 2130969116;
        static public int attr_7f04021d = 2130969117;
        static public int attr_7f04021e = 2130969118;
        static public int attr_7f04021f = 2130969119;
        static public int attr_7f040221 = 2130969121;
        static public int attr_7f040222 = 2130969122;
        static public int attr_7f040223 = 2130969123;
        static public int attr_7f040515 = 2130969877;
    }

    public final static class IntegerIds {

        private IntegerIds() {}

        static public int integer_7f0a004a = 2131361866;
    }

    public final static class ColorIds {

        private ColorIds() {}

        static public int color_7f060314 = 2131100436;
        static public int color_7f060315 = 2131100437;
        static public int color_7f060330 = 2131100464;
        static public int color_7f060332 = 2131100466;
    }

    public final static class LayoutIds {

        private LayoutIds() {}

        static public int layout_7f0c0087 = 2131492999;
        static public int layout_7f0c0088 = 2131493000;
        static public int layout_7f0c0091 = 2131493009;
        static public int layout_7f0c0092 = 2131493010;
        static public int layout_7f0c0096 = 2131493014;
        static public int layout_7f0c0097 = 2131493015;
    }

    /**
     * Twelve ascending ids; 2131231044 has no field, leaving a gap between drawable_7f080143 and
     * drawable_7f080145.
     */
    public final static class DrawableIds {

        private DrawableIds() {}

        static public int drawable_7f08013c = 2131231036;
        static public int drawable_7f08013d = 2131231037;
        static public int drawable_7f08013e = 2131231038;
        static public int drawable_7f08013f = 2131231039;
        static public int drawable_7f080140 = 2131231040;
        static public int drawable_7f080141 = 2131231041;
        static public int drawable_7f080142 = 2131231042;
        static public int drawable_7f080143 = 2131231043;
        static public int drawable_7f080145 = 2131231045;
        static public int drawable_7f080146 = 2131231046;
        static public int drawable_7f080147 = 2131231047;
        static public int drawable_7f080148 = 2131231048;
    }

    /**
     * Two ascending runs: seven consecutive values ending at 2131165283, then fifteen consecutive
     * values from 2131165973 to 2131165987.
     */
    public final static class DimenIds {

        private DimenIds() {}

        static public int dimen_7f07005d = 2131165277;
        static public int dimen_7f07005e = 2131165278;
        static public int dimen_7f07005f = 2131165279;
        static public int dimen_7f070060 = 2131165280;
        static public int dimen_7f070061 = 2131165281;
        static public int dimen_7f070062 = 2131165282;
        static public int dimen_7f070063 = 2131165283;
        static public int dimen_7f070315 = 2131165973;
        static public int dimen_7f070316 = 2131165974;
        static public int dimen_7f070317 = 2131165975;
        static public int dimen_7f070318 = 2131165976;
        static public int dimen_7f070319 = 2131165977;
        static public int dimen_7f07031a = 2131165978;
        static public int dimen_7f07031b = 2131165979;
        static public int dimen_7f07031c = 2131165980;
        static public int dimen_7f07031d = 2131165981;
        static public int dimen_7f07031e = 2131165982;
        static public int dimen_7f07031f = 2131165983;
        static public int dimen_7f070320 = 2131165984;
        static public int dimen_7f070321 = 2131165985;
        static public int dimen_7f070322 = 2131165986;
        static public int dimen_7f070323 = 2131165987;
    }
}
