// Stand-in: the service whose manifest entry names the credential provider for Credential Manager
// (see CredentialProviderPlayServicesImpl). It is never bound.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
