/*
 * Lets the user pick one bank from a list fetched in the background, shown under letter headings
 * with a search box that narrows it, and hands the pick back to the caller. onCreate wires the
 * adapter, search watcher, close and OK buttons, then starts the fetch. The result reaches the
 * EventBus subscriber only while the activity is started, between onStart and onStop. It is kept
 * in bankResponse and grouped by first letter into the shared banks list that both the subscriber
 * and the watcher rebuild. OK stays disabled until a bank is chosen and then returns it under the
 * "DATA" extra.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CountryLetterAdapter;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.events.DefaultedList;
import app.jobs.MoneyTransferBanksJob;
import app.model.Bank;
import app.model.ItemGroup;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectBankActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

	private RecyclerView recyclerView;
	private CustomFontEditText searchField;
	private CountryLetterAdapter bankAdapter;
	private CustomFontButton okButton;
	/**
	 * Last fetched response, null until the subscriber stores it; the search watcher ignores
	 * typing while it is null.
	 */
	private DefaultedList bankResponse;
	/**
	 * Letter groups shown when no search is active; groupBanksByLetter replaces it with a new list
	 * each time and passes that list to the adapter.
	 */
	private ArrayList<ItemGroup> banks = new ArrayList<>();
	/**
	 * Letter group matched by the current search text; reset to null on every keystroke before
	 * matching.
	 */
	private ItemGroup selectedBank = null;
	/**
	 * The chosen bank. It may be preset from the caller's "DATA" extra, and it is the value the OK
	 * button returns.
	 */
	private Bank selectedCountry;
	/**
	 * Holds at most one group while a search is active, since the watcher adds only the single
	 * matched group.
	 */
	ArrayList<ItemGroup> matchedBanks=new ArrayList<>();
	ArrayList<Bank> filteredCountries=new ArrayList<>();
	private LinearLayout closeLayout;
	/**
	 * True whenever the launching intent has an "isAddAccount" extra, whatever its value; it is
	 * only passed on to the fetch job.
	 */
	private boolean addAccountMode;
	
	@Override
	public void onBackPressed() {
		hideKeyboardFromFocus(SelectBankActivity.this);
		CryptoUtils.closeActivity(SelectBankActivity.this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank);
		if (getIntent().hasExtra("DATA")) {
			selectedCountry = (Bank)getIntent().getSerializableExtra("DATA");
		}
		addAccountMode=getIntent().hasExtra("isAddAccount");
		okButton=findViewById(R.id.btnOk);
		recyclerView = findViewById(R.id.rvCountries);
		bankAdapter = new CountryLetterAdapter(SelectBankActivity.this);
		recyclerView.setLayoutManager(new LinearLayoutManager(SelectBankActivity.this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(bankAdapter);
		// Before the fetch completes the adapter gets the empty banks list, so only the preset
		// selection exists.
		bankAdapter.setSelectedCountry(selectedCountry);
		bankAdapter.setItems(banks);
		bankAdapter.setListener(new CountryLetterAdapter.CountrySelectListener() {
			@Override
			public void onCountrySelected(Bank bank) {
				selectedCountry=bank;
				bankAdapter.setSelectedCountry(selectedCountry);
				// The whole list is redrawn so the highlight leaves the previously selected row,
				// then OK is re-evaluated, which enables it because bank is now set.
				bankAdapter.notifyDataSetChanged();
				hideKeyboardFromFocus(SelectBankActivity.this);
				updateOkButtonState();
			}
		});
		searchField = findViewById(R.id.etSearch);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing to filter until the bank list has arrived
				if (bankResponse == null) return;
				groupBanksByLetter(bankResponse);
				selectedBank=null;
				matchedBanks=new ArrayList<>();
				if (!searchField.getText().toString().isEmpty()) {
					for (ItemGroup bankLetterItemGroup : banks) {
						// A group matches when the search text begins with its title, ignoring
						// case: typing "ba" matches group "B". Text starting with a character that
						// has no group, such as "7", matches nothing.
						if (searchField.getText().toString().toLowerCase().startsWith(bankLetterItemGroup.getTitle().toLowerCase())) {
							android.util.Log.d(TAG, "onTextChanged1: " + bankLetterItemGroup.getTitle());
							android.util.Log.d(TAG, "onTextChanged2: " + searchField.getText().toString());
							selectedBank = bankLetterItemGroup;
							break;
						}
					}
					// With no matching group, the adapter keeps the full regrouped list set by
					// groupBanksByLetter above, so unmatched text shows everything rather than an
					// empty list.
					if (selectedBank == null) return;
					filteredCountries=new ArrayList<>();
					android.util.Log.d(TAG, "onTextChanged3: " + searchField.getText().toString());
					for (Bank bank : selectedBank.getItems()) {
						String newText = searchField.getText().toString().toLowerCase();
						// The whole search text must appear somewhere in the name, ignoring case,
						// so "ba" keeps "Bayside" but drops "Brook" from group "B".
						if (bank.getBankName().toLowerCase().contains(newText)) {
							android.util.Log.d(TAG, "filtered country: " + bank.getBankName());
							filteredCountries.add(bank);
						}
					}
					android.util.Log.d(TAG, "filteredCountries1: " + filteredCountries.size());
					android.util.Log.d(TAG, "filteredCountries2: " + banks.get(0).getItems().size());
					// This overwrites the group's items, which is why the next keystroke rebuilds
					// the groups first.
					selectedBank.setItems(filteredCountries);
					matchedBanks.add(selectedBank);
					bankAdapter.setItems(matchedBanks);
				} else {
					android.util.Log.d(TAG, "filtered no search text2: ");
					// Clearing the text restores every non-empty group.
					bankAdapter.setItems(banks);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		closeLayout = findViewById(R.id.llClose);
		closeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CryptoUtils.closeActivity(SelectBankActivity.this);
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Only reachable with a non-null selection, since updateOkButtonState disables the
				// button otherwise.
				returnIntent.putExtra("DATA", selectedCountry);
				setResult(RESULT_OK, returnIntent);
				CryptoUtils.closeActivity(SelectBankActivity.this);
			}
		});
		loadBanks();
		// Runs after loadBanks so a bank preset from the intent enables OK at once.
		updateOkButtonState();
	}



	/**
	 * Keeps the button's look and enabled state in step with whether a bank is chosen; called at
	 * start and after each tap on a bank.
	 */
	private void updateOkButtonState(){
		if(selectedCountry==null){
			okButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
			okButton.setEnabled(false);
		}else{
			okButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
			okButton.setEnabled(true);
		}
	}

	private void loadBanks() {
		// Without a network no job is queued, so no event arrives and the list stays empty until
		// the activity is opened again.
		if (super.requiresNetwork()) {
			showLoading();
			// The fetched list is handled by the DefaultedList subscriber below.
			jobManager.addJobInBackground(new MoneyTransferBanksJob(0, "", true, addAccountMode));
		} else {
			hideLoading();
			showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
		}
	}

	/**
	 * Delivered on the main thread and only while registered in onStart; an event posted after
	 * onStop is not received.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetSelectBankActivityBanksWebJobCompletedEvent(final DefaultedList response) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				android.util.Log.d(TAG, "GetMoneyTransferBanksAutoFillWebJobCompletedEvent: " + response.getItems().size());
				// Stored so the search watcher can regroup from the full list. Text already typed
				// is not reapplied here; it takes effect on the next keystroke.
				bankResponse = response;
				groupBanksByLetter(response);
			}
		});
	}

	/**
	 * Builds one group per capital letter A to Z and puts each bank into the group whose letter
	 * its name starts with. The startsWith test is case-sensitive, so a name beginning with a
	 * lowercase letter, digit or symbol lands in no group and is never shown. Example: names
	 * "Alpha", "beta", "Bravo" give A [Alpha] and B [Bravo], and "beta" is left out. Each bank
	 * joins at most one group, because a name has one first character.
	 */
	private void groupBanksByLetter(DefaultedList response) {
		banks = new ArrayList<>();
		banks.add(new ItemGroup("A"));
		banks.add(new ItemGroup("B"));
		banks.add(new ItemGroup("C"));
		banks.add(new ItemGroup("D"));
		banks.add(new ItemGroup("E"));
		banks.add(new ItemGroup("F"));
		banks.add(new ItemGroup("G"));
		banks.add(new ItemGroup("H"));
		banks.add(new ItemGroup("I"));
		banks.add(new ItemGroup("J"));
		banks.add(new ItemGroup("K"));
		banks.add(new ItemGroup("L"));
		banks.add(new ItemGroup("M"));
		banks.add(new ItemGroup("N"));
		banks.add(new ItemGroup("O"));
		banks.add(new ItemGroup("P"));
		banks.add(new ItemGroup("Q"));
		banks.add(new ItemGroup("R"));
		banks.add(new ItemGroup("S"));
		banks.add(new ItemGroup("T"));
		banks.add(new ItemGroup("U"));
		banks.add(new ItemGroup("V"));
		banks.add(new ItemGroup("W"));
		banks.add(new ItemGroup("X"));
		banks.add(new ItemGroup("Y"));
		banks.add(new ItemGroup("Z"));
		for (Bank bank : response.getItems()) {
			if (bank.getBankName().startsWith("A")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("A")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("B")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("B")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("C")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("C")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("D")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("D")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("E")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("E")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("F")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("F")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("G")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("G")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("H")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("H")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("I")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("I")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("J")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("J")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("K")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("K")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("L")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("L")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("M")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("M")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("N")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("N")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("O")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("O")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("P")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("P")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("Q")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("Q")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("R")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("R")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("S")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("S")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("T")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("T")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("U")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("U")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("V")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("V")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("W")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("W")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("X")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("X")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("Y")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("Y")) {
						bankAa.addItem(bank);
					}
				}
			}
			if (bank.getBankName().startsWith("Z")) {
				for (ItemGroup bankAa : banks) {
					if (bankAa.getTitle().equalsIgnoreCase("Z")) {
						bankAa.addItem(bank);
					}
				}
			}
		}
		// Empty letters are dropped while A-to-Z order is kept, so the adapter shows headings only
		// for letters that have banks.
		ArrayList<ItemGroup> filteredBanks = new ArrayList<>();
		for (ItemGroup bankAa : banks) {
			if(bankAa.getItems().size()>0){
				android.util.Log.d(TAG, "banksForLetterNoBanks1: " + bankAa.getTitle());
				filteredBanks.add(bankAa);
			}
		}
		banks = filteredBanks;
		// The adapter gets the new list, so any earlier filtered view is replaced by the full
		// grouping.
		bankAdapter.setItems(banks);
	}

	@Override
	public void onDrawerClicked() {
		hideKeyboardFromFocus(SelectBankActivity.this);
	}

	@Override
	public void onBackClicked() {
		hideKeyboardFromFocus(SelectBankActivity.this);
		CryptoUtils.closeActivity(SelectBankActivity.this);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable t) {
			// registration errors are ignored
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart so no events reach the activity once it is
		// stopped.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onNotificationsUpdated() {

	}
}
