/*
 * Holds resource ids as mutable public ints: four theme attribute ids given as fixed numbers and
 * three array ids read from R.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

final public class ResIds {
  public static int themeAttrOne = 2130903040;
  public static int themeAttrTwo = 2130903051;
  public static int themeAttrThree = 2130903052;
  public static int themeAttrFour = 2130903062;

    public static int brandCodes = R.array.phnx_brand_codes;
    public static int brandNames = R.array.phnx_brand_names;
    public static int idpDomains = R.array.phnx_idp_domains;
}
