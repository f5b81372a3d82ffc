package com.quatador.mobile.platform.phoenix.core;

/**
 * Ids passed to getString. QrScannerActivity uses stringIdE as its no-barcode value and compares
 * every detection against it. A scanned value equal to that text would never finish the scanner.
 */
public final class StringResourceIds {

    public static int stringIdUpA = 0x7f13036a;

    public static int stringIdUpA0 = 0x7f1303bc;

    public static int stringIdUpB = 0x7f13036b;

    public static int stringIdUpB0 = 0x7f1303bd;

    public static int stringIdUpC = 0x7f13036c;

    public static int stringIdUpC0 = 0x7f1303be;

    public static int stringIdUpD = 0x7f13036d;

    public static int stringIdUpD0 = 0x7f1303bf;

    public static int stringIdUpE = 0x7f13036e;

    public static int stringIdUpE0 = 0x7f1303c0;

    public static int stringIdUpF = 0x7f13036f;

    public static int stringIdUpF0 = 0x7f1303c1;

    public static int stringIdUpG = 0x7f130370;

    public static int stringIdUpG0 = 0x7f1303c2;

    public static int stringIdUpH = 0x7f130371;

    public static int stringIdUpH0 = 0x7f1303c3;

    public static int stringIdUpI = 0x7f130372;

    public static int stringIdUpI0 = 0x7f1303c4;

    public static int stringIdUpJ = 0x7f130373;

    public static int stringIdUpJ0 = 0x7f1303c5;

    public static int stringIdUpK = 0x7f130375;

    public static int stringIdUpK0 = 0x7f1303c6;

    public static int stringIdUpL = 0x7f130376;

    public static int stringIdUpL0 = 0x7f1303c7;

    public static int stringIdUpM = 0x7f130377;

    public static int stringIdUpM0 = 0x7f1303c8;

    public static int stringIdUpN = 0x7f130378;

    public static int stringIdUpN0 = 0x7f130489;

    public static int stringIdUpO = 0x7f13037b;

    public static int stringIdUpO0 = 0x7f1304fd;

    public static int stringIdUpP = 0x7f13037c;

    public static int stringIdUpQ = 0x7f13037d;

    public static int stringIdUpR = 0x7f13037e;

    public static int stringIdUpS = 0x7f13037f;

    public static int stringIdUpT = 0x7f130380;

    public static int stringIdUpU = 0x7f130381;

    public static int stringIdUpV = 0x7f130383;

    public static int stringIdUpW = 0x7f130384;

    public static int stringIdUpX = 0x7f130387;

    public static int stringIdUpY = 0x7f130389;

    public static int stringIdUpZ = 0x7f13038c;

    public static int stringIdA = 0x7f130005;

    public static int stringIdA0 = 0x7f13038e;

    public static int stringIdB = 0x7f130006;

    public static int stringIdB0 = 0x7f13038f;

    public static int stringIdC = 0x7f13002b;

    public static int stringIdC0 = 0x7f130390;

    public static int stringIdD = 0x7f130096;

    public static int stringIdD0 = 0x7f130391;

    /**
     * Returned by extractBarcodeValue when nothing usable was detected.
     */
    public static int stringIdE = 0x7f130307;

    public static int stringIdE0 = 0x7f130393;

    public static int stringIdF = 0x7f13034b;

    public static int stringIdF0 = 0x7f130394;

    public static int stringIdG = 0x7f13034c;

    /**
     * Message shown with title stringIdH0 when the camera permission is refused.
     */
    public static int stringIdG0 = 0x7f130395;

    public static int stringIdH = 0x7f13034d;

    /**
     * Title of the dialog shown when the camera permission is refused.
     */
    public static int stringIdH0 = 0x7f130396;

    public static int stringIdI = 0x7f13034e;

    public static int stringIdI0 = 0x7f130397;

    public static int stringIdJ = 0x7f13034f;

    public static int stringIdJ0 = 0x7f130398;

    public static int stringIdK = 0x7f130350;

    public static int stringIdK0 = 0x7f130399;

    public static int stringIdL = 0x7f130352;

    public static int stringIdL0 = 0x7f13039a;

    public static int stringIdM = 0x7f130353;

    public static int stringIdM0 = 0x7f13039b;

    public static int stringIdN = 0x7f130354;

    public static int stringIdN0 = 0x7f13039c;

    public static int stringIdO = 0x7f130355;

    /**
     * Message shown with title stringIdP0 when the camera or the barcode detector cannot start.
     */
    public static int stringIdO0 = 0x7f13039d;

    public static int stringIdP = 0x7f130356;

    /**
     * Title used for camera and detector start failures in QrScannerActivity.
     */
    public static int stringIdP0 = 0x7f13039e;

    public static int stringIdQ = 0x7f130358;

    public static int stringIdQ0 = 0x7f1303a1;

    public static int stringIdR = 0x7f130359;

    public static int stringIdR0 = 0x7f1303a2;

    public static int stringIdS = 0x7f13035b;

    public static int stringIdS0 = 0x7f1303a9;

    public static int stringIdT = 0x7f13035c;

    public static int stringIdT0 = 0x7f1303aa;

    public static int stringIdU = 0x7f13035d;

    public static int stringIdU0 = 0x7f1303ab;

    public static int stringIdV = 0x7f130360;

    public static int stringIdV0 = 0x7f1303ad;

    public static int stringIdW = 0x7f130362;

    public static int stringIdW0 = 0x7f1303ae;

    public static int stringIdX = 0x7f130363;

    public static int stringIdX0 = 0x7f1303af;

    public static int stringIdY = 0x7f130364;

    public static int stringIdY0 = 0x7f1303ba;

    public static int stringIdZ = 0x7f130365;

    public static int stringIdZ0 = 0x7f1303bb;

}
