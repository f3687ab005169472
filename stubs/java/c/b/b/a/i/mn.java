// Stand-in for the ads SDK's internal video controller, which the SDK hands in.
package c.b.b.a.i;

import android.os.RemoteException;

public interface mn {
    void a6(yn callbacks) throws RemoteException;
}
