package android.deliveryboy.com;

import android.deliveryboy.com.utils.Global;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartUpTest extends AppTest {

    @Test
    public void startReachesLoginWithTheServersTexts() {
        Login login = startApp();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.toolbar_tv)).getText().toString());
        assertEquals(Global.firstBtnBgColorTextcolor, ((Button) login.findViewById(R.id.btnLogin)).getCurrentTextColor());
    }
}
