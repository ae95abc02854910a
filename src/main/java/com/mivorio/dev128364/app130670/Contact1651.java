/*
 * Builds a contact screen from string resources, turning each non-empty phone, email, website,
 * address and description string into a visible row with a tap action. Separators are shown only
 * where a filled group is followed by another. The options menu's add-contact item packs the same
 * strings into an insert intent for the device's contacts app. The toolbar swatch callback tints
 * the row icons, and a content ad is loaded both at creation and on the delayed ad callback.
 */
package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

@java.lang.SuppressWarnings("unused")
public class Contact1651 extends MivorioActivity {

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	int activityIndex = -1;

	private int pendingState = -1;

	/**
	 * Set each time the options menu is inflated; it stays null until onCreateOptionsMenu runs.
	 */
	private MenuItem addContactItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact1651_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so the possible parents change
		// with resources rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.contact_us_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// -1 marks the ad type as not yet looked up, so it is read from ActivityIntentFactory only once per
		// instance.
		if (activityIndex == -1) {
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}

		setToolbarTitle(R.string.Contact1651_activity_title);

		// An empty title string leaves the title view untouched; the same value is reused later as
		// the map label when the address row is tapped.
		final String title = getString(R.string.Contact1651_title);
		if (!title.equals("")) {
			TextView titleView = (TextView)findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		// Each section below is driven only by whether its string resource is empty, and rows are
		// only ever made visible here; a section whose string is empty keeps whatever visibility
		// the layout gives it.
		final String phone1 = getString(R.string.Contact1651_phone1);
		final boolean hasPhone1 = !phone1.equals("");

		final String phone2 = getString(R.string.Contact1651_phone2);
		final boolean hasPhone2 = !phone2.equals("");

		final String phone3 = getString(R.string.Contact1651_phone3);
		final boolean hasPhone3 = !phone3.equals("");

		final String phone4 = getString(R.string.Contact1651_phone4);
		final boolean hasPhone4 = !phone4.equals("");

		final String email = getString(R.string.Contact1651_email);
		final boolean hasEmail = !email.equals("");

		final String website = getString(R.string.Contact1651_website_url);
		final boolean hasWebsite = !website.equals("");

		final String addressHtml = getString(R.string.Contact1651_address_text);
		final boolean hasAddress = !addressHtml.equals("");

		final String description = getString(R.string.Contact1651_description);
		final boolean hasDescription = !description.equals("");

		if (hasPhone1) {
			RelativeLayout phone1Layout = (RelativeLayout)findViewById(R.id.phone1Layout);
			TextView phone1View = (TextView)findViewById(R.id.phone1);
			TextView phone1LabelView = (TextView)findViewById(R.id.phone1Label);
			ImageView phone1Icon = (ImageView)findViewById(R.id.phone1Icon);
			// Only the row layout is null-checked before showing it; the number and label views
			// are filled only if they exist, so a layout missing one of them still shows the row.
			if (phone1Layout != null) {
				phone1Layout.setVisibility(View.VISIBLE);

				if (phone1View != null)
					phone1View.setText(phone1);

				final String labelText = getString(R.string.Contact1651_phone1_label);
				if (phone1LabelView != null)
					phone1LabelView.setText(labelText);

				// The listener captures the final phone1 string, so a tap dials the number read
				// during onCreate.
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dialPhone(Contact1651.this, phone1);
					}
				});
			}
		}
		if (hasPhone2) {
			RelativeLayout phone2Layout = (RelativeLayout)findViewById(R.id.phone2Layout);
			TextView phone2View = (TextView)findViewById(R.id.phone2);
			TextView phone2LabelView = (TextView)findViewById(R.id.phone2Label);
			ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);
			if (phone2Layout != null) {
				phone2Layout.setVisibility(View.VISIBLE);

				if (phone2View != null)
					phone2View.setText(phone2);

				final String labelText = getString(R.string.Contact1651_phone2_label);
				if (phone2LabelView != null)
					phone2LabelView.setText(labelText);
				// The icon is shown on this row only when no earlier phone row is filled, so just
				// the first listed phone carries it; for example, phones 2 and 3 both set shows
				// the icon on row 2 only.
				if (phone2Icon != null && !hasPhone1) {
					phone2Icon.setVisibility(View.VISIBLE);
				}

				phone2Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dialPhone(Contact1651.this, phone2);
					}
				});
			}
		}
		if (hasPhone3) {
			RelativeLayout phone3Layout = (RelativeLayout)findViewById(R.id.phone3Layout);
			TextView phone3View = (TextView)findViewById(R.id.phone3);
			TextView phone3LabelView = (TextView)findViewById(R.id.phone3Label);
			ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);
			if (phone3Layout != null) {
				phone3Layout.setVisibility(View.VISIBLE);

				if (phone3View != null)
					phone3View.setText(phone3);

				final String labelText = getString(R.string.Contact1651_phone3_label);
				if (phone3LabelView != null)
					phone3LabelView.setText(labelText);

				// Same first-filled-row rule: row 3 shows its icon only when phones 1 and 2 are
				// both empty.
				if (phone3Icon != null && !hasPhone1 && !hasPhone2) {
					phone3Icon.setVisibility(View.VISIBLE);
				}

				phone3Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dialPhone(Contact1651.this, phone3);
					}
				});
			}
		}
		if (hasPhone4) {
			RelativeLayout phone4Layout = (RelativeLayout)findViewById(R.id.phone4Layout);
			TextView phone4View = (TextView)findViewById(R.id.phone4);
			TextView phone4LabelView = (TextView)findViewById(R.id.phone4Label);
			ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);
			if (phone4Layout != null) {
				phone4Layout.setVisibility(View.VISIBLE);

				if (phone4View != null)
					phone4View.setText(phone4);

				final String labelText = getString(R.string.Contact1651_phone4_label);
				if (phone4LabelView != null)
					phone4LabelView.setText(labelText);

				// Row 4 gets the icon only when phones 1 to 3 are all empty.
				if (phone4Icon != null && !hasPhone1 && !hasPhone2 && !hasPhone3) {
					phone4Icon.setVisibility(View.VISIBLE);
				}

				phone4Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentHelper.dialPhone(Contact1651.this, phone4);
					}
				});
			}
		}
		// Phone numbers separator
		if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress)) {
			// Reached only when at least one phone and at least one of email, website or address
			// are set, so the line always sits between two filled groups.
			View phoneSeparator = findViewById(R.id.phoneSeparator);
			if (phoneSeparator != null) {
				phoneSeparator.setVisibility(View.VISIBLE);
			}
		}

		if (hasEmail) {
			RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
			TextView emailView = (TextView)findViewById(R.id.email);
			ImageView emailIcon = (ImageView)findViewById(R.id.emailIcon);
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				if (emailView != null) {
					emailView.setText(email);
				}
				emailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The subject and body are passed as empty strings, so only the recipient
						// is filled in.
						IntentHelper.sendEmail(Contact1651.this, email, "", "");
					}
				});

				// The email separator appears only when a website or address row follows it.
				if (hasWebsite || hasAddress) {
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null) {
						emailSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (hasWebsite) {
			RelativeLayout websiteLayout = (RelativeLayout)findViewById(R.id.websiteLayout);
			TextView websiteView = (TextView)findViewById(R.id.website);
			ImageView websiteIcon = (ImageView)findViewById(R.id.websiteIcon);
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				if (websiteView != null) {
					websiteView.setText(website);
				}
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If no app can handle the URL, the tap shows a short toast instead of
						// letting ActivityNotFoundException escape the click handler.
						try {
							BrowserLauncher.openInBrowser(Contact1651.this, website);
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(Contact1651.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});

				// The website separator appears only when the address row follows.
				if (hasAddress) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) {
						websiteSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (hasAddress) {
			// Tap address to show its location
			RelativeLayout addressLayout = (RelativeLayout)findViewById(R.id.addressLayout);
			TextView addressView = (TextView)findViewById(R.id.addressText);
			ImageView addressIcon = (ImageView)findViewById(R.id.addressIcon);
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				if (addressView != null) {
					// The address string is parsed as HTML, so markup in the resource is rendered
					// rather than shown as text.
					addressView.setText(Html.fromHtml(addressHtml));
				}

				// Read once here and captured by the listener; an empty coordinates string makes a
				// tap fall back to searching by address text.
				final String latlng = getString(R.string.Contact1651_address_coordinates);
				addressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no screen title, the map label becomes the address with its HTML
						// markup stripped.
						String title2show = title;
						if (title2show.equals("")) {
							title2show = Html.fromHtml(addressHtml).toString();
						}

						if (!latlng.equals("")) {
							IntentHelper.showMapCoordinates(Contact1651.this, latlng, title2show);

						} else {
							IntentHelper.showMapAddress(Contact1651.this, Html.fromHtml(addressHtml).toString(), title2show);
						}
					}
				});
			}
		}

		if (hasDescription) {
			TextView descriptionView = (TextView)findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			// The description separator is shown only when at least one other row is filled above
			// it, so a description-only screen has no leading line.
			if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) && descriptionSeparator != null) {
				descriptionSeparator.setVisibility(View.VISIBLE);
			}
			if (descriptionView != null) {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(Html.fromHtml(description));
			}
		}

		// Loaded at creation; onDelayedAdLoad later loads into the same container again.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
		addContactItem = menu.findItem(R.id.add_contact);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item except add_contact goes to the parent's handler, and that item is always
		// reported as handled.
		if (item.getItemId() != R.id.add_contact) {
			return super.onOptionsItemSelected(item);
		}

		// Both keys start empty so the first filled phone, whichever slot it is in, gets the first
		// key name.
		String phoneKey = "";
		String phoneTypeKey = "";

		// The action string is Intent.ACTION_INSERT, and the extra names used below match the
		// ContactsContract.Intents.Insert keys.
		Intent addContactIntent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);

		String name = getString(R.string.Contact1651_activity_title);
		// The screen title is used as both the contact name and the company.
		if (!name.equals("")) {
			addContactIntent.putExtra("name", name);
			addContactIntent.putExtra("company", name);
		}

		// number of phones added among the first three
		int added = 0;

		String contactPhone = getString(R.string.Contact1651_phone1);
		if (!contactPhone.equals("")) {
			String phoneLabel = getString(R.string.Contact1651_phone1_label);
			phoneKey = nextPhoneKey("");
			phoneTypeKey = nextPhoneTypeKey("");
			addContactIntent.putExtra(phoneKey, contactPhone);
			// A matched label is sent as an integer type; a zero result means a custom label, so
			// the label text itself goes under the type key.
			int typeInt = phoneLabelToType(phoneLabel);
			if (typeInt != 0) {
				addContactIntent.putExtra(phoneTypeKey, typeInt);
			} else {
				addContactIntent.putExtra(phoneTypeKey, phoneLabel);
			}
			added++;
		}
		contactPhone = getString(R.string.Contact1651_phone2);
		if (!contactPhone.equals("")) {
			String phoneLabel = getString(R.string.Contact1651_phone2_label);
			// Keys advance only when a phone is present, so gaps are skipped; phones 1 and 3 set
			// gives "phone" and then "secondary_phone".
			phoneKey = nextPhoneKey(phoneKey);
			phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
			addContactIntent.putExtra(phoneKey, contactPhone);
			int typeInt = phoneLabelToType(phoneLabel);
			if (typeInt != 0) {
				addContactIntent.putExtra(phoneTypeKey, typeInt);
			} else {
				addContactIntent.putExtra(phoneTypeKey, phoneLabel);
			}
			added++;
		}
		contactPhone = getString(R.string.Contact1651_phone3);
		if (!contactPhone.equals("")) {
			String phoneLabel = getString(R.string.Contact1651_phone3_label);
			phoneKey = nextPhoneKey(phoneKey);
			phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
			addContactIntent.putExtra(phoneKey, contactPhone);
			int typeInt = phoneLabelToType(phoneLabel);
			if (typeInt != 0) {
				addContactIntent.putExtra(phoneTypeKey, typeInt);
			} else {
				addContactIntent.putExtra(phoneTypeKey, phoneLabel);
			}
			added++;
		}
		// The insert keys offer three phone slots, so phone 4 is added only when fewer than three
		// of phones 1 to 3 were added; for example, phones 1, 3 and 4 set gives phone 4 the
		// "tertiary_phone" key.
		if (added < 3) {
			contactPhone = getString(R.string.Contact1651_phone4);
			if (!contactPhone.equals("")) {
				String phoneLabel = getString(R.string.Contact1651_phone4_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				addContactIntent.putExtra(phoneKey, contactPhone);
				int typeInt = phoneLabelToType(phoneLabel);
				if (typeInt != 0) {
					addContactIntent.putExtra(phoneTypeKey, typeInt);
				} else {
					addContactIntent.putExtra(phoneTypeKey, phoneLabel);
				}
			}
		}

		String contactEmail = getString(R.string.Contact1651_email);
		if (!contactEmail.equals("")) {
			addContactIntent.putExtra("email", contactEmail);
			// Email and postal always get the fixed integer type 2 instead of a label.
			addContactIntent.putExtra("email_type", 2);
		}

		String contactPostal = getString(R.string.Contact1651_address_text);
		if (!contactPostal.equals("")) {
			// The postal extra is the plain text of the HTML address, so no markup reaches the
			// contacts app.
			addContactIntent.putExtra("postal", Html.fromHtml(contactPostal).toString());
			addContactIntent.putExtra("postal_type", 2);
		}

		// Launch activity
		try {
			// A device with no app for this intent shows a toast instead of crashing.
			startActivity(addContactIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		int iconColor = toolbarColor;

		// A colour of 0 skips tinting, so the icons keep their drawable colours.
		if (iconColor != 0) {
			// Tints the contact icons with the first swatch color.
			ImageView iconView = (ImageView) findViewById(R.id.phone1Icon);
			if (iconView != null) {
				// SRC_IN keeps each icon's shape and replaces its colour with the toolbar colour;
				// every icon is tinted whether or not its row is visible.
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.phone2Icon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.phone3Icon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.phone4Icon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.emailIcon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.websiteIcon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			iconView = (ImageView) findViewById(R.id.addressIcon);
			if (iconView != null) {
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Steps through the three phone extra names in order; any key after "secondary_phone",
	 * including "tertiary_phone" itself, maps to "tertiary_phone".
	 */
	private static String nextPhoneKey(String key) {
		return key.equals("") ? "phone" :
				key.equals("phone") ? "secondary_phone" :
						key.equals("secondary_phone") ? "tertiary_phone" :
								"tertiary_phone";
	}

	/**
	 * Runs in step with nextPhoneKey so each number's type key matches its slot: "" gives
	 * "phone_type", then "secondary_phone_type", then "tertiary_phone_type".
	 */
	private static String nextPhoneTypeKey(String key) {
		return key.equals("") ? "phone_type" :
				key.equals("phone_type") ? "secondary_phone_type" :
						key.equals("secondary_phone_type") ? "tertiary_phone_type" :
								"tertiary_phone_type";
	}

	/**
	 * Maps a phone label to a contacts phone type:
	 * Work (3), Home (1), Mobile (2), Fax (4).
	 *
	 * If label is empty, set as Work (3).
	 * Any other label gives 0 (custom label).
	 */
	private int phoneLabelToType(String label) {
		// Labels are compared exactly with the localized label strings, so different case or
		// spacing gives the custom result; for example, a label equal to the mobile string returns
		// TYPE_MOBILE.
		int type = 0;
		if (label.equals(getString(R.string.contact_us_phone_label_work))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		} else if (label.equals(""))
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		// The empty-label check comes last, so an empty label gives the work type only when none
		// of the label resources is itself empty.
		return type;
	}
}
