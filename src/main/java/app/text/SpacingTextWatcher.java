package app.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the characters of an input as the user types: the separator goes after the given
 * counts of characters, e.g. " " after 3 and 6 gives "077 123 4567", "-" after 4, 8 and 12 a card
 * number, "/" after 2 an expiry date.
 */
public class SpacingTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String separator;
    private final int[] positions;
    private boolean formatting;

    public SpacingTextWatcher(EditText editText, String separator, int... positions) {
        this.editText = editText;
        this.separator = separator;
        this.positions = positions;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String raw = s.toString().replace(separator, "");
        StringBuilder grouped = new StringBuilder();
        int next = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (next < positions.length && i == positions[next]) {
                grouped.append(separator);
                next++;
            }
            grouped.append(raw.charAt(i));
        }
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
            editText.setSelection(s.length());
        }
    }
}
