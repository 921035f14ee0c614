// Stand-in for me.dm7.barcodescanner:zbar BarcodeFormat: the symbology of a scan, with ZBar's numeric ids.
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {

    /**
     * Only three of the library's formats exist here.
     */
    public static final BarcodeFormat EAN13 = new BarcodeFormat(13, "EAN13");
    public static final BarcodeFormat QRCODE = new BarcodeFormat(64, "QRCODE");
    public static final BarcodeFormat CODE128 = new BarcodeFormat(128, "CODE128");

    private final int mId;
    private final String mName;

    public BarcodeFormat(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
