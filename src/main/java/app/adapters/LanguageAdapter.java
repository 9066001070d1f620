/*
 * Shows a radio-button list of IdentityType options and checks the selected one. Each bind reads
 * the stored language index from the app's shared preferences to choose which name getter labels
 * the row. The row whose typeId equals the selected option is checked. Taps go to
 * LanguageSelectListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;

import java.util.List;

import app.config.AppConstants;
import app.model.IdentityType;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = LanguageAdapter.class.getSimpleName();
  private final Context context;

  private LanguageSelectListener listener;

  private List<IdentityType> languages;
  private IdentityType selectedLanguage;

  public LanguageAdapter(Context context) {
    this.context = context;
  }

  @Override
  public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update_with_list, parent, false);
    return new LanguageViewHolder(view);
  }

  public void setLanguages(List<IdentityType> languages) {
    this.languages = languages;
    notifyDataSetChanged();
  }

  public void setListener(LanguageSelectListener listener) {
    this.listener = listener;
  }

  public void setSelectedLanguage(IdentityType selectedLanguage) {
    this.selectedLanguage = selectedLanguage;
  }

  @Override
  public int getItemCount() {
    // Throws NullPointerException until setLanguages has provided a list, so it must be called
    // before the adapter is attached.
    return languages.size();
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    LanguageViewHolder cityHolder = (LanguageViewHolder) holder;

    final IdentityType item = languages.get(position);
    // Read on every bind with default 15. A value of 16 uses getNameSi, 17 uses getNameTa, and any
    // other value uses getName.
    int selectedLanguage = context.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).getInt("SELECTED_LANGUAGE", 15);

    if (selectedLanguage == 16) {
      cityHolder.titleRadio.setText(item.getNameSi());
    } else if (selectedLanguage == 17) {
      cityHolder.titleRadio.setText(item.getNameTa());
    } else {
      cityHolder.titleRadio.setText(item.getName());
    }

    cityHolder.titleRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Requires setListener before any tap, or this throws NullPointerException.
        listener.onLanguageSelected(item);
      }
    });
    // Holders are recycled here, so the check is cleared first to stop a reused radio button from
    // keeping an earlier row's state.
    cityHolder.titleRadio.setChecked(false);
    if (this.selectedLanguage != null) {
      // Only a row whose typeId equals the selected option's is checked. setSelectedLanguage does
      // not redraw, so the change appears on the next bind.
      cityHolder.titleRadio.setChecked(this.selectedLanguage.getTypeId() == item.getTypeId());
    }
  }

  public interface LanguageSelectListener {

    void onLanguageSelected(IdentityType identityType);
  }

  public class LanguageViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout headerBackground;
    private final AppCompatRadioButton titleRadio;

    public LanguageViewHolder(View view) {
      super(view);

      headerBackground = view.findViewById(R.id.llHeaderBackground);
      titleRadio = view.findViewById(com.facebook.applinks.R.id.title);

    }
  }
}
