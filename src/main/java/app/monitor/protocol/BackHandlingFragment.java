package app.monitor.protocol;

import android.os.Bundle;

/**
 * Subclasses must be attached where j() returns a BackHandledInterface.
 */
public abstract class BackHandlingFragment extends b.i.a.d_2 {


    protected BackHandledInterface backHandler;

    @Override
    public void W(Bundle savedInstanceState) {
        super.W(savedInstanceState);
        // A host lacking BackHandledInterface fails here with ClassCastException, so backHandler
        // is never left null when W completes.
        if(!(j() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.backHandler = (BackHandledInterface)j();
        }
    }

    @Override
    public void s0() {
        super.s0();
        this.backHandler.registerFragment(this);
    }
    public abstract boolean handleBackPressed();


}
