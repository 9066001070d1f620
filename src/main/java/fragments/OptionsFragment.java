package fragments;

import androidx.fragment.app.Fragment;

/**
 * Options shown with a payment form. Its host implements OptionsListener: a changed option makes
 * the host check its form again.
 */
public class OptionsFragment extends Fragment {

    public interface OptionsListener {
        void onOptionsChanged(boolean enabled);
    }
}
