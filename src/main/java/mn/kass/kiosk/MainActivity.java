package mn.kass.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Принтерийн сүлжээний/USB кабел хэвлэлтийн плагин —
        // super.onCreate (BridgeActivity) өөрөө Bridge-г үүсгэхийн өмнө
        // бүртгэгдсэн байх ёстой.
        registerPlugin(KassPrinterPlugin.class);
        // Swapping these two lines leaves KassPrinter unavailable to the web layer.
        super.onCreate(savedInstanceState);
    }
}
