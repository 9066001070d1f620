/*
 * Shows a list of categories as tappable rows and highlights the chosen one. The caller supplies
 * the rows through setCategories, the highlighted item through setSelectedCategory, and a listener
 * for taps. Each bind reads the language index from the injected preferences and asks the item for
 * its text in that language. The constructor casts the context to AppCompatActivity, so it must be
 * given such an activity.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.DisplayItem;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = CategoryAdapter.class.getSimpleName();
  private final Context context;

  private ArrayList<DisplayItem> categories = new ArrayList<>();
  private final FragmentManager fragmentManager;
  private CategorySelectListener listener;

  private DisplayItem selectedCategory;
  private SharedPreferences prefs;

  public CategoryAdapter(Context context, SharedPreferences prefs) {
    this.context = context;
    this.prefs = prefs;
    // A context that is not an AppCompatActivity throws ClassCastException here.
    this.fragmentManager = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
  }

  @Override
  public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_country, parent, false);
    return new CategoryViewHolder(view);
  }

  /**
   * Keeps the caller's list itself, not a copy, and redraws every row.
   */
  public void setCategories(ArrayList<DisplayItem> categories) {
    this.categories = categories;
    notifyDataSetChanged();
  }

  public void setListener(CategorySelectListener listener) {
    this.listener = listener;
  }

  /**
   * Nothing is redrawn here, so the highlight changes only on rows bound afterwards or after
   * setCategories.
   */
  public void setSelectedCategory(DisplayItem selectedCategory) {
    this.selectedCategory = selectedCategory;
  }

  @Override
  public int getItemCount() {
    return categories.size();
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
    // Holders are kept out of the recycled pool, so each row's background and text colour are set
    // fresh for that row.
    categoryHolder.setIsRecyclable(false);

    final DisplayItem item = categories.get(position);
    // The language index defaults to 0 when nothing is stored and is passed straight to
    // DisplayItem.getDisplayValue.
    int selectedLanguage = prefs.getInt("SELECTED_LANGUAGE", 0);

    categoryHolder.nameText.setText(item.getDisplayValue(selectedLanguage));

    // A row is highlighted only when a selected category exists and its id equals the row's id.
    // With no selection, every row gets the plain style.
    if (selectedCategory != null && (selectedCategory == null || selectedCategory.getId() == item.getId())) {
      categoryHolder.background.setBackground(context.getDrawable(R.drawable.item_new_category_selected_background));
      categoryHolder.nameText.setTextColor(context.getColor(R.color.colorWhite));
    } else {
      categoryHolder.background.setBackground(context.getDrawable(R.drawable.item_new_category_background));
      categoryHolder.nameText.setTextColor(context.getColor(R.color.new_dark_text_color));
    }

    categoryHolder.background.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A listener must be set before any tap, or this call throws NullPointerException.
        listener.onCategoryClick(item);
      }
    });
  }

  public interface CategorySelectListener {

    void onCategoryClick(DisplayItem category);
  }

   public class CategoryViewHolder extends RecyclerView.ViewHolder {

    CustomFontTextView nameText;
    LinearLayout background;

    public CategoryViewHolder(View view) {
      super(view);

      nameText = view.findViewById(R.id.tvNameName);
      background = view.findViewById(R.id.llBackground);
    }
  }
}
