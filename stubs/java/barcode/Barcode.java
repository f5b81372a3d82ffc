// Stand-in for the on-device barcode scanning SDK (not served by any registry): one detected code.
package barcode;

public class Barcode {
    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
