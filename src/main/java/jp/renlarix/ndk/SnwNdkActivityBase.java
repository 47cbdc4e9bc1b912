package jp.renlarix.ndk;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK's activities: the values are set up before the views read them.
 */
public class SnwNdkActivityBase extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SnwNdkValue.init(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Closes this view. The close callback runs from onDestroy.
     */
    public boolean finishWebView() {
        finish();
        return true;
    }

    /**
     * Called off the UI thread. Null when the native side has no access token.
     */
    protected Map createHeader() {
        String accessToken = SnwNdkNativeConnector.getInstance().getAccessToken();
        if (accessToken == null) {
            return null;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + accessToken);
        return header;
    }
}
