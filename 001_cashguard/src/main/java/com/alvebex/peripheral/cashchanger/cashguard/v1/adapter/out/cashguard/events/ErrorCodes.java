/*
 * Maps numeric error ids to enum constants. The ids have gaps, such as 3, 7 and 20, and
 * ERROR_CODE_UNKNOWN carries -1 as its fallback. fromId scans every constant linearly and returns
 * the first match, or the fallback.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.out.cashguard.events;

public enum ErrorCodes {
  ERROR_CODE_0(0),
  ERROR_CODE_1(1),
  ERROR_CODE_2(2),
  ERROR_CODE_4(4),
  ERROR_CODE_5(5),
  ERROR_CODE_6(6),
  ERROR_CODE_8(8),
  ERROR_CODE_9(9),
  ERROR_CODE_10(10),
  ERROR_CODE_11(11),
  ERROR_CODE_12(12),
  ERROR_CODE_13(13),
  ERROR_CODE_14(14),
  ERROR_CODE_15(15),
  ERROR_CODE_16(16),
  ERROR_CODE_17(17),
  ERROR_CODE_18(18),
  ERROR_CODE_19(19),
  ERROR_CODE_21(21),
  ERROR_CODE_22(22),
  ERROR_CODE_23(23),
  ERROR_CODE_24(24),
  ERROR_CODE_25(25),
  ERROR_CODE_26(26),
  ERROR_CODE_29(29),
  ERROR_CODE_30(30),
  ERROR_CODE_36(36),
  ERROR_CODE_41(41),
  ERROR_CODE_42(42),
  ERROR_CODE_43(43),
  ERROR_CODE_44(44),
  ERROR_CODE_45(45),
  ERROR_CODE_46(46),
  ERROR_CODE_47(47),
  ERROR_CODE_48(48),
  ERROR_CODE_49(49),
  ERROR_CODE_50(50),
  ERROR_CODE_51(51),
  ERROR_CODE_52(52),
  ERROR_CODE_53(53),
  ERROR_CODE_54(54),
  ERROR_CODE_56(56),
  ERROR_CODE_57(57),
  ERROR_CODE_58(58),
  ERROR_CODE_59(59),
  ERROR_CODE_60(60),
  ERROR_CODE_61(61),
  ERROR_CODE_62(62),
  ERROR_CODE_63(63),
  ERROR_CODE_64(64),
  ERROR_CODE_65(65),
  ERROR_CODE_66(66),
  ERROR_CODE_67(67),
  ERROR_CODE_68(68),
  ERROR_CODE_69(69),
  ERROR_CODE_81(81),
  ERROR_CODE_82(82),
  ERROR_CODE_83(83),
  ERROR_CODE_84(84),
  ERROR_CODE_85(85),
  ERROR_CODE_86(86),
  ERROR_CODE_87(87),
  ERROR_CODE_88(88),
  ERROR_CODE_89(89),
  ERROR_CODE_90(90),
  ERROR_CODE_91(91),
  ERROR_CODE_92(92),
  ERROR_CODE_93(93),
  ERROR_CODE_94(94),
  ERROR_CODE_95(95),
  ERROR_CODE_UNKNOWN(-1); // Fallback code for unrecognized values

  /**
   * Numeric id matched by fromId; each listed id is unique, so the scan order does not affect the
   * result.
   */
  private final int id;

  ErrorCodes(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * Example: fromId(4) gives ERROR_CODE_4, while fromId(3) and fromId(-1) both give
   * ERROR_CODE_UNKNOWN.
   */
  public static ErrorCodes fromId(int id) {
    for (ErrorCodes event : values()) {
      if (event.getId() == id) {
        return event;
      }
    }
    return ERROR_CODE_UNKNOWN;
  }
}
