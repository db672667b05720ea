package resources;

/**
 * Resource ids grouped by type. Each field name ends with its own value in hex: attr_7f040034
 * holds 2130968628, which is 0x7f040034. Keep name and value in step when changing either.
 */
public final class ResourceIds {
    /**
     * Only static members here; the private constructors on this class and each nested class block
     * instantiation.
     */
    private ResourceIds() {
    }

    /**
     * Fields throughout are public static but not final, so they are not constant expressions.
     * They cannot be case labels or annotation values, are read at run time, and any code can
     * reassign them.
     */
    public static final class AttrIds {
        public static int attr_7f040034 = 2130968628;
        public static int attr_7f0401a7 = 2130968999;
        public static int attr_7f0401b2 = 2130969010;
        public static int attr_7f040217 = 2130969111;
        public static int attr_7f040219 = 2130969113;
        public static int attr_7f04021a = 2130969114;
        public static int attr_7f04021c = 2130969116;
        public static int attr_7f04021d = 2130969117;
        public static int attr_7f04021e = 2130969118;
        public static int attr_7f04021f = 2130969119;
        public static int attr_7f040221 = 2130969121;
        public static int attr_7f040222 = 2130969122;
        public static int attr_7f040223 = 2130969123;
        public static int attr_7f040515 = 2130969877;

        private AttrIds() {
        }
    }

    public static final class ColorIds {
        public static int color_7f06001b = 2131099675;
        public static int color_7f06001c = 2131099676;
        public static int color_7f060314 = 2131100436;
        public static int color_7f060315 = 2131100437;

        private ColorIds() {
        }
    }

    public static final class DimenIds {
        public static int dimen_7f07005d = 2131165277;
        public static int dimen_7f07005e = 2131165278;
        public static int dimen_7f07005f = 2131165279;
        public static int dimen_7f070060 = 2131165280;
        public static int dimen_7f070061 = 2131165281;
        public static int dimen_7f070062 = 2131165282;
        public static int dimen_7f070063 = 2131165283;
        public static int dimen_7f070064 = 2131165284;
        public static int dimen_7f070315 = 2131165973;
        public static int dimen_7f070316 = 2131165974;
        public static int dimen_7f070317 = 2131165975;
        public static int dimen_7f070318 = 2131165976;
        public static int dimen_7f070319 = 2131165977;
        public static int dimen_7f07031a = 2131165978;
        public static int dimen_7f07031b = 2131165979;
        public static int dimen_7f07031c = 2131165980;
        public static int dimen_7f07031d = 2131165981;
        public static int dimen_7f07031e = 2131165982;
        public static int dimen_7f07031f = 2131165983;
        public static int dimen_7f070320 = 2131165984;
        public static int dimen_7f070321 = 2131165985;
        public static int dimen_7f070322 = 2131165986;
        public static int dimen_7f070323 = 2131165987;

        private DimenIds() {
        }
    }

    public static final class DrawableIds {
        public static int drawable_7f08013c = 2131231036;
        public static int drawable_7f08013d = 2131231037;
        public static int drawable_7f08013e = 2131231038;
        public static int drawable_7f08013f = 2131231039;
        public static int drawable_7f080140 = 2131231040;
        public static int drawable_7f080141 = 2131231041;
        public static int drawable_7f080142 = 2131231042;
        public static int drawable_7f080143 = 2131231043;
        public static int drawable_7f080145 = 2131231045;
        public static int drawable_7f080146 = 2131231046;
        public static int drawable_7f080147 = 2131231047;
        public static int drawable_7f080148 = 2131231048;

        private DrawableIds() {
        }
    }

    /**
     * Values rise in order with gaps, and the name-to-hex rule holds across the gaps: id_7f0902f6
     * holds 2131297014, which is 0x7f0902f6.
     */
    public static final class IdIds {
        public static int id_7f090010 = 2131296272;
        public static int id_7f090012 = 2131296274;
        public static int id_7f090013 = 2131296275;
        public static int id_7f090014 = 2131296276;
        public static int id_7f090015 = 2131296277;
        public static int id_7f090016 = 2131296278;
        public static int id_7f090017 = 2131296279;
        public static int id_7f090018 = 2131296280;
        public static int id_7f090019 = 2131296281;
        public static int id_7f09001a = 2131296282;
        public static int id_7f09001b = 2131296283;
        public static int id_7f09001c = 2131296284;
        public static int id_7f09001d = 2131296285;
        public static int id_7f09001e = 2131296286;
        public static int id_7f09001f = 2131296287;
        public static int id_7f090020 = 2131296288;
        public static int id_7f090021 = 2131296289;
        public static int id_7f090022 = 2131296290;
        public static int id_7f090023 = 2131296291;
        public static int id_7f090024 = 2131296292;
        public static int id_7f090025 = 2131296293;
        public static int id_7f090026 = 2131296294;
        public static int id_7f090027 = 2131296295;
        public static int id_7f090028 = 2131296296;
        public static int id_7f090029 = 2131296297;
        public static int id_7f09002a = 2131296298;
        public static int id_7f09002b = 2131296299;
        public static int id_7f09002c = 2131296300;
        public static int id_7f09002d = 2131296301;
        public static int id_7f09002e = 2131296302;
        public static int id_7f09002f = 2131296303;
        public static int id_7f090030 = 2131296304;
        public static int id_7f090031 = 2131296305;
        public static int id_7f090041 = 2131296321;
        public static int id_7f090044 = 2131296324;
        public static int id_7f090045 = 2131296325;
        public static int id_7f09004b = 2131296331;
        public static int id_7f09004c = 2131296332;
        public static int id_7f09006b = 2131296363;
        public static int id_7f090089 = 2131296393;
        public static int id_7f0900b6 = 2131296438;
        public static int id_7f0900ef = 2131296495;
        public static int id_7f09013f = 2131296575;
        public static int id_7f09015b = 2131296603;
        public static int id_7f09015d = 2131296605;
        public static int id_7f090170 = 2131296624;
        public static int id_7f09017e = 2131296638;
        public static int id_7f09018b = 2131296651;
        public static int id_7f09018c = 2131296652;
        public static int id_7f090200 = 2131296768;
        public static int id_7f090202 = 2131296770;
        public static int id_7f090203 = 2131296771;
        public static int id_7f090204 = 2131296772;
        public static int id_7f09025d = 2131296861;
        public static int id_7f09025e = 2131296862;
        public static int id_7f0902c9 = 2131296969;
        public static int id_7f0902ca = 2131296970;
        public static int id_7f0902cb = 2131296971;
        public static int id_7f0902cc = 2131296972;
        public static int id_7f0902d0 = 2131296976;
        public static int id_7f0902d2 = 2131296978;
        public static int id_7f0902d3 = 2131296979;
        public static int id_7f0902d4 = 2131296980;
        public static int id_7f0902d6 = 2131296982;
        public static int id_7f0902d7 = 2131296983;
        public static int id_7f0902ee = 2131297006;
        public static int id_7f0902f6 = 2131297014;

        private IdIds() {
        }
    }

    public static final class IntegerIds {
        public static int integer_7f0a004a = 2131361866;

        private IntegerIds() {
        }
    }

    public static final class LayoutIds {
        public static int layout_7f0c0025 = 2131492901;
        public static int layout_7f0c0087 = 2131492999;
        public static int layout_7f0c0088 = 2131493000;
        public static int layout_7f0c0091 = 2131493009;
        public static int layout_7f0c0092 = 2131493010;
        public static int layout_7f0c0096 = 2131493014;
        public static int layout_7f0c0097 = 2131493015;

        private LayoutIds() {
        }
    }

    public static final class StringIds {
        public static int string_7f1202db = 2131886811;

        private StringIds() {
        }
    }

    public static final class StyleIds {
        public static int style_7f130201 = 2131952129;
        public static int style_7f130202 = 2131952130;
        public static int style_7f130204 = 2131952132;
        public static int style_7f130207 = 2131952135;
        public static int style_7f130209 = 2131952137;
        public static int style_7f130377 = 2131952503;
        public static int style_7f130378 = 2131952504;

        private StyleIds() {
        }
    }

    /**
     * A field named <array>_<n> holds n, the position of an entry in the array with that prefix,
     * for use with TypedArray getters. For example, styleable_7f040515_9 = 9 selects 2130969877,
     * which is AttrIds.attr_7f040515. Reordering an array without renumbering its index fields
     * makes reads return a different attribute.
     */
    public static final class StyleableIds {
        /**
         * Index fields are not listed in array order, so look each one up by its prefix.
         */
        public static int styleable_01010513_0 = 0;
        public static int styleable_01010514_0 = 0;
        public static int styleable_7f040293_0 = 0;
        public static int styleable_7f0401b2_0 = 0;
        public static int styleable_7f040220_0 = 0;
        public static int styleable_7f040515_0 = 0;
        public static int styleable_7f040293_1 = 1;
        public static int styleable_7f040293_2 = 2;
        public static int styleable_7f040293_3 = 3;
        public static int styleable_7f040293_4 = 4;
        public static int styleable_7f040515_1 = 1;
        public static int styleable_7f040515_2 = 2;
        public static int styleable_7f040515_3 = 3;
        public static int styleable_7f040515_4 = 4;
        public static int styleable_7f040515_5 = 5;
        public static int styleable_7f040515_6 = 6;
        public static int styleable_7f040515_7 = 7;
        public static int styleable_7f040515_8 = 8;
        public static int styleable_7f040515_9 = 9;
        public static int styleable_01010514_1 = 1;
        public static int styleable_01010513_1 = 1;
        public static int styleable_01010513_2 = 2;
        public static int styleable_01010513_3 = 3;
        public static int styleable_01010513_4 = 4;
        public static int styleable_01010513_5 = 5;
        public static int styleable_01010513_6 = 6;
        public static int styleable_01010513_7 = 7;
        public static int styleable_01010513_8 = 8;
        public static int styleable_01010513_9 = 9;
        public static int styleable_01010513_10 = 10;
        public static int styleable_01010513_11 = 11;
        public static int styleable_7f040220_1 = 1;
        public static int styleable_7f040220_2 = 2;
        public static int styleable_7f040220_3 = 3;
        public static int styleable_7f040220_4 = 4;
        public static int styleable_7f040220_5 = 5;
        public static int styleable_7f040220_6 = 6;
        public static int styleable_7f040220_7 = 7;
        /**
         * Every array below is in ascending numeric order, which is the order
         * obtainStyledAttributes expects. Keep that order when inserting entries, and shift the
         * affected index fields. This one has five entries, indexes _0 to _4, and position 3 is
         * AttrIds.attr_7f040034.
         */
        public static int[] styleable_7f040293 = new int[]{16843173, 16843551, 16844359, 2130968628, 2130969235};
        /**
         * Single entry equal to AttrIds.attr_7f0401b2, read through styleable_7f0401b2_0.
         */
        public static int[] styleable_7f0401b2 = new int[]{2130969010};
        /**
         * Eight entries, indexes _0 to _7. Six of them equal AttrIds fields; position 0 is
         * attr_7f040219 (2130969113).
         */
        public static int[] styleable_7f040220 = new int[]{2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120};
        /**
         * Ten entries, indexes _0 to _9. Positions 5 to 9 equal AttrIds attr_7f040217,
         * attr_7f040221, attr_7f040222, attr_7f040223 and attr_7f040515.
         */
        public static int[] styleable_7f040515 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969111, 2130969121, 2130969122, 2130969123, 2130969877};
        /**
         * Twelve entries, the longest array here, indexed _0 to _11.
         */
        public static int[] styleable_01010513 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Two entries, indexes _0 and _1.
         */
        public static int[] styleable_01010514 = new int[]{16843173, 16844052};

        private StyleableIds() {
        }
    }
}
