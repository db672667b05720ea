/*
 * Holds integer identifiers grouped by kind in nested holder classes, all public static fields
 * with no behavior. Each plain field's name ends in eight hex digits that equal its value, so a
 * name and its number can be checked against each other. The styleable group pairs int arrays of
 * values with index fields naming positions in those arrays, and those indices stay correct only
 * while each array keeps its order. No field refers to another, so declaration order does not
 * affect any value.
 */
package app.res;

public final class ResourceIds {
  /**
   * The private constructor blocks instantiation, as each nested holder's own private constructor
   * does too.
   */
  private ResourceIds() {}

  /**
   * Every value here shares the hex prefix 7f08, and the last four hex digits of each name give
   * the distance from 0x7f080000.
   */
  public static final class DrawableIds {
    /**
     * Worked check: 0x7f08013c is 0x7f000000 (2130706432) + 0x80000 (524288) + 0x13c (316) =
     * 2131231036. Fields are not final, so they are not compile-time constants: readers load them
     * at run time, and they cannot be used as switch case labels.
     */
    public static int drawable7f08013c = 2131231036;
    public static int drawable7f08013d = 2131231037;
    public static int drawable7f08013e = 2131231038;
    public static int drawable7f08013f = 2131231039;
    public static int drawable7f080140 = 2131231040;
    public static int drawable7f080141 = 2131231041;
    public static int drawable7f080142 = 2131231042;
    public static int drawable7f080143 = 2131231043;
    /**
     * The sequence skips 7f080144, so values are not contiguous and cannot be found by counting
     * from the first field.
     */
    public static int drawable7f080145 = 2131231045;
    public static int drawable7f080146 = 2131231046;
    public static int drawable7f080147 = 2131231047;
    public static int drawable7f080148 = 2131231048;

    private DrawableIds() {}
  }

  /**
   * Values share the prefix 7f04. The styleable arrays below repeat several of them as literal
   * numbers, not as references, so changing a field here does not update those arrays.
   */
  public static final class AttrIds {
    public static int attr7f040034 = 2130968628;
    public static int attr7f040156 = 2130968918;
    public static int attr7f040217 = 2130969111;
    public static int attr7f040219 = 2130969113;
    public static int attr7f04021a = 2130969114;
    public static int attr7f04021c = 2130969116;
    public static int attr7f04021d = 2130969117;
    public static int attr7f04021e = 2130969118;
    public static int attr7f04021f = 2130969119;
    public static int attr7f040221 = 2130969121;
    public static int attr7f040222 = 2130969122;
    public static int attr7f040223 = 2130969123;
    public static int attr7f040292 = 2130969234;
    public static int attr7f04029e = 2130969246;
    public static int attr7f04029f = 2130969247;
    public static int attr7f0402a0 = 2130969248;
    public static int attr7f0402d1 = 2130969297;
    public static int attr7f0402db = 2130969307;
    public static int attr7f0402dc = 2130969308;
    public static int attr7f040444 = 2130969668;
    public static int attr7f040515 = 2130969877;

    private AttrIds() {}
  }

  /**
   * Attribute arrays and the indices of their entries; each index is named after the array and the attribute
   * at that position.
   */
  public static final class StyleableIds {
    /**
     * Entries line up by position with the styleable7f040034_ index fields. For example, index 3
     * holds 2130968628, which is 0x7f040034 and also the value of AttrIds.attr7f040034.
     */
    public static int[] styleable7f040034 = {
        16843173, 16843551, 16844359, 2130968628, 2130969235
        };
    /**
     * Index fields for the styleable7f040217 array declared further down; initialization order
     * does not matter because every initializer is a literal. Index 0 holds 16844082, which is
     * 0x01010532, matching this name's suffix.
     */
    public static int styleable7f040217_01010532 = 0;
    public static int styleable7f040217_01010533 = 1;
    public static int styleable7f040217_0101053f = 2;
    public static int styleable7f040217_0101056f = 3;
    public static int styleable7f040217_01010570 = 4;
    public static int styleable7f040217_7f040217 = 5;
    public static int styleable7f040217_7f040221 = 6;
    public static int styleable7f040217_7f040222 = 7;
    public static int styleable7f040217_7f040223 = 8;
    public static int styleable7f040217_7f040515 = 9;
    /**
     * Belongs to the two-entry array styleable010101a5: position 1 holds 16844052, which is
     * 0x01010514. Position 0 is given by styleable010101a5_010101a5 further down.
     */
    public static int styleable010101a5_01010514 = 1;
    /**
     * The second entry, 2130969668, is 0x7f040444; it matches the index field
     * styleable7f040292_7f040444 = 1 and AttrIds.attr7f040444.
     */
    public static int[] styleable7f040292 =
        {2130969234, 2130969668};
    /**
     * Indices for the twelve-entry array styleable0101019d run from 0 to 11 in step with its
     * ascending values. For example, index 6 is 16843265, which is 0x01010201.
     */
    public static int styleable0101019d_0101019d = 0;
    /**
     * Seven entries, indexed 0 to 6 by the styleable7f04029e_ fields. The single 0101-prefixed
     * value sorts first, so it takes index 0.
     */
    public static int[] styleable7f04029e =
        {16842931, 2130969246, 2130969247, 2130969248, 2130969297, 2130969307, 2130969308};
    public static int styleable0101019d_0101019e = 1;
    public static int styleable0101019d_010101a1 = 2;
    public static int styleable0101019d_010101a2 = 3;
    public static int styleable0101019d_010101a3 = 4;
    public static int styleable0101019d_010101a4 = 5;
    public static int styleable0101019d_01010201 = 6;
    public static int styleable0101019d_0101020b = 7;
    public static int styleable0101019d_01010510 = 8;
    public static int styleable0101019d_01010511 = 9;
    public static int styleable0101019d_01010512 = 10;
    public static int styleable0101019d_01010513 = 11;
    /**
     * Eight consecutive values from 0x7f040219 (2130969113) to 0x7f040220 (2130969120), so index i
     * holds 2130969113 + i, and the styleable7f040219_ fields give indices 0 to 7.
     */
    public static int[] styleable7f040219 =
        {2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120};
    /**
     * The array is sorted ascending, so its 0101-prefixed values come before the 7f04-prefixed
     * ones. Inserting or removing a value would shift every later index and break these fields.
     */
    public static int styleable7f040034_010101a5 = 0;
    public static int styleable7f040034_0101031f = 1;
    public static int styleable7f040034_01010647 = 2;
    public static int styleable7f040034_7f040034 = 3;
    public static int styleable7f040034_7f040293 = 4;
    /**
     * Ten entries: five 0101-prefixed values at indices 0 to 4, then five 7f04-prefixed values at
     * 5 to 9, matching the styleable7f040217_ index fields.
     */
    public static int[] styleable7f040217 =
        {16844082, 16844083, 16844095, 16844143, 16844144, 2130969111, 2130969121, 2130969122, 2130969123
        , 2130969877};
    public static int styleable7f040292_7f040292 = 0;
    public static int styleable7f040292_7f040444 = 1;
    public static int styleable7f04029e_010100b3 = 0;
    public static int styleable7f04029e_7f04029e = 1;
    public static int styleable7f04029e_7f04029f = 2;
    public static int styleable7f04029e_7f0402a0 = 3;
    public static int styleable7f04029e_7f0402d1 = 4;
    public static int styleable7f04029e_7f0402db = 5;
    public static int styleable7f04029e_7f0402dc = 6;
    /**
     * Entries start at 0x0101019d (16843165). The jump from 16843172 to 16843265 shows the values
     * are not contiguous, so only the named index fields, not arithmetic, locate an entry.
     */
    public static int[] styleable0101019d =
        {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049
        , 16844050, 16844051};
    public static int styleable010101a5_010101a5 = 0;
    public static int styleable7f040219_7f040219 = 0;
    /**
     * Its first value, 16843173 (0x010101a5), is also the first value of styleable7f040034, but
     * each array has its own index fields, so an index from one must not be used on the other.
     */
    public static int[] styleable010101a5 =
        {16843173, 16844052};
    public static int styleable7f040219_7f04021a = 1;
    public static int styleable7f040219_7f04021b = 2;
    public static int styleable7f040219_7f04021c = 3;
    public static int styleable7f040219_7f04021d = 4;
    public static int styleable7f040219_7f04021e = 5;
    public static int styleable7f040219_7f04021f = 6;
    public static int styleable7f040219_7f040220 = 7;

    private StyleableIds() {}
  }

  /**
   * Two runs of consecutive values: 7f07005d to 7f070063 (2131165277 to 2131165283) and 7f070315
   * to 7f070323 (2131165973 to 2131165987).
   */
  public static final class DimenIds {
    public static int dimen7f07005d = 2131165277;
    public static int dimen7f07005e = 2131165278;
    public static int dimen7f07005f = 2131165279;
    public static int dimen7f070060 = 2131165280;
    public static int dimen7f070061 = 2131165281;
    public static int dimen7f070062 = 2131165282;
    public static int dimen7f070063 = 2131165283;
    public static int dimen7f070315 = 2131165973;
    public static int dimen7f070316 = 2131165974;
    public static int dimen7f070317 = 2131165975;
    public static int dimen7f070318 = 2131165976;
    public static int dimen7f070319 = 2131165977;
    public static int dimen7f07031a = 2131165978;
    public static int dimen7f07031b = 2131165979;
    public static int dimen7f07031c = 2131165980;
    public static int dimen7f07031d = 2131165981;
    public static int dimen7f07031e = 2131165982;
    public static int dimen7f07031f = 2131165983;
    public static int dimen7f070320 = 2131165984;
    public static int dimen7f070321 = 2131165985;
    public static int dimen7f070322 = 2131165986;
    public static int dimen7f070323 = 2131165987;

    private DimenIds() {}
  }

  /**
   * Prefix 7f06; for example, bool7f060330 is 0x7f060000 (2131099648) + 0x330 (816) = 2131100464.
   */
  public static final class BoolIds {
    public static int bool7f060314 = 2131100436;
    public static int bool7f060315 = 2131100437;
    public static int bool7f060330 = 2131100464;
    public static int bool7f060332 = 2131100466;

    private BoolIds() {}
  }

  /**
   * Prefix 7f0a; integer7f0a004a is 2131361792 + 0x4a (74) = 2131361866.
   */
  public static final class IntegerIds {
    public static int integer7f0a0009 = 2131361801;
    public static int integer7f0a004a = 2131361866;

    private IntegerIds() {}
  }

  /**
   * Prefix 7f09, with values from 2131296272 (0x7f090010) to 2131297022 (0x7f0902fe); no two
   * fields share a value.
   */
  public static final class IdIds {
    public static int id7f09002b = 2131296299;
    public static int id7f09002c = 2131296300;
    public static int id7f09002d = 2131296301;
    public static int id7f09002e = 2131296302;
    public static int id7f09002f = 2131296303;
    public static int id7f090030 = 2131296304;
    public static int id7f090031 = 2131296305;
    public static int id7f090041 = 2131296321;
    public static int id7f090044 = 2131296324;
    public static int id7f090045 = 2131296325;
    public static int id7f09004b = 2131296331;
    public static int id7f09004c = 2131296332;
    public static int id7f09006b = 2131296363;
    public static int id7f090089 = 2131296393;
    public static int id7f09008a = 2131296394;
    public static int id7f0900b6 = 2131296438;
    public static int id7f0900ef = 2131296495;
    public static int id7f090120 = 2131296544;
    public static int id7f09013f = 2131296575;
    public static int id7f09015b = 2131296603;
    public static int id7f09015d = 2131296605;
    public static int id7f090170 = 2131296624;
    public static int id7f09017e = 2131296638;
    public static int id7f090187 = 2131296647;
    public static int id7f09018b = 2131296651;
    public static int id7f09018c = 2131296652;
    /**
     * From here the declarations alternate between a low run starting at 7f090010 and a high run
     * starting at 7f0901ff, so source order does not follow numeric order; look a value up by
     * name, not by its place in the file.
     */
    public static int id7f090010 = 2131296272;
    public static int id7f0901ff = 2131296767;
    public static int id7f090012 = 2131296274;
    public static int id7f090200 = 2131296768;
    public static int id7f090013 = 2131296275;
    public static int id7f090202 = 2131296770;
    public static int id7f090014 = 2131296276;
    public static int id7f090203 = 2131296771;
    public static int id7f090015 = 2131296277;
    public static int id7f090204 = 2131296772;
    public static int id7f090016 = 2131296278;
    public static int id7f09025b = 2131296859;
    public static int id7f090017 = 2131296279;
    public static int id7f09025d = 2131296861;
    public static int id7f090018 = 2131296280;
    public static int id7f09025e = 2131296862;
    public static int id7f090019 = 2131296281;
    public static int id7f0902b1 = 2131296945;
    public static int id7f09001a = 2131296282;
    public static int id7f0902c9 = 2131296969;
    public static int id7f09001b = 2131296283;
    public static int id7f0902ca = 2131296970;
    public static int id7f09001c = 2131296284;
    public static int id7f0902cb = 2131296971;
    public static int id7f09001d = 2131296285;
    public static int id7f0902cc = 2131296972;
    public static int id7f09001e = 2131296286;
    public static int id7f0902d0 = 2131296976;
    public static int id7f09001f = 2131296287;
    public static int id7f0902d2 = 2131296978;
    public static int id7f090020 = 2131296288;
    public static int id7f0902d3 = 2131296979;
    public static int id7f090021 = 2131296289;
    public static int id7f0902d4 = 2131296980;
    public static int id7f090022 = 2131296290;
    public static int id7f0902d6 = 2131296982;
    public static int id7f090023 = 2131296291;
    public static int id7f0902d7 = 2131296983;
    public static int id7f090024 = 2131296292;
    public static int id7f0902ee = 2131297006;
    public static int id7f090025 = 2131296293;
    public static int id7f0902f6 = 2131297014;
    public static int id7f090026 = 2131296294;
    public static int id7f0902fe = 2131297022;
    public static int id7f090027 = 2131296295;
    public static int id7f090028 = 2131296296;
    public static int id7f090029 = 2131296297;
    public static int id7f09002a = 2131296298;

    private IdIds() {}
  }

  /**
   * Prefix 7f13; for example, string7f1304ad is 0x7f130000 (2131951616) + 0x4ad (1197) =
   * 2131952813.
   */
  public static final class StringIds {
    public static int string7f130201 = 2131952129;
    public static int string7f130202 = 2131952130;
    public static int string7f130204 = 2131952132;
    public static int string7f130207 = 2131952135;
    public static int string7f130209 = 2131952137;
    public static int string7f130377 = 2131952503;
    public static int string7f130378 = 2131952504;
    public static int string7f1304ad = 2131952813;

    private StringIds() {}
  }

  /**
   * Prefix 7f12; plurals7f1202db is 2131886080 + 0x2db (731) = 2131886811.
   */
  public static final class PluralsIds {
    public static int plurals7f120094 = 2131886228;
    public static int plurals7f1202db = 2131886811;

    private PluralsIds() {}
  }

  /**
   * Prefix 7f0c; layout7f0c0088 comes to 2131493000, which is 2131492864 + 0x88 (136).
   */
  public static final class LayoutIds {
    public static int layout7f0c0025 = 2131492901;
    public static int layout7f0c0087 = 2131492999;
    public static int layout7f0c0088 = 2131493000;
    public static int layout7f0c0091 = 2131493009;
    public static int layout7f0c0092 = 2131493010;
    public static int layout7f0c0096 = 2131493014;
    public static int layout7f0c0097 = 2131493015;

    private LayoutIds() {}
  }

}
