/*
 * Stand-in for the support library's ShareCompat: the IntentBuilder that builds an ACTION_SEND
 * intent with a stream and a type.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {

    public static class IntentBuilder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public static IntentBuilder from(Activity activity) {
            // The activity is ignored: no calling-package extras.
            return new IntentBuilder();
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
