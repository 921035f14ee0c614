package me.welretor.ui;

import me.welretor.activity.TabFragmentActivity;

/** The QR code scanner (route QRCODESCANNER); a navigation target. */
public class QRCodeActivity extends TabFragmentActivity {
}
