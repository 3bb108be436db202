/*
 * Exposes fixed int arrays of attribute ids as constants; the first two hold the same single id,
 * and the fourth holds seventeen consecutive ids.
 */
package com.quarero.app.styleable;

/**
 * Styleable attribute id arrays.
 */
public final class AttrIds {

  public static final int[] attrIdsFirst = {2130903406};

  public static final int[] attrIdsSecond = {2130903406};

  public static final int[] attrIdsThird = {2130903083};

  public static final int[] attrIdsFourth = {
      2130903271,2130903272,2130903273,2130903274,2130903275
      ,2130903276,2130903277,2130903278,2130903279,2130903280
      ,2130903281,2130903282,2130903283,2130903284,2130903285
      ,2130903286,2130903287};

}
