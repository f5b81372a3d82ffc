/*
 * Exposes the QR scan info and webview layout ids.
 */
package resources;

public final class LayoutIds {
    public static int qrScanInfo = R.layout.qrScanInfo;
    public static int qrWebview = R.layout.qrWebview;
    public static int qrWebviewOreo = R.layout.qrWebviewOreo;
}
