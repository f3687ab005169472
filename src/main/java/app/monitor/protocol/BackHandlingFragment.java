package app.monitor.protocol;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Subclasses must be attached where getActivity() returns a BackHandledInterface.
 */
public abstract class BackHandlingFragment extends Fragment {


    protected BackHandledInterface backHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host lacking BackHandledInterface fails here with ClassCastException, so backHandler
        // is never left null when onCreate completes.
        if(!(getActivity() instanceof BackHandledInterface)){
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.backHandler = (BackHandledInterface)getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.backHandler.registerFragment(this);
    }
    public abstract boolean handleBackPressed();


}
