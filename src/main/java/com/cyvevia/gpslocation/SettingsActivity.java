/*
 * Shows and edits the app-wide preferences held in AppManager: north reference, unit system, date
 * format, and time format. It also offers a one-time purchase that removes ads. Each button writes
 * one AppManager field and calls reloadData, which redraws the selected state of every option. The
 * choices are saved in onPause. onCreate applies the msyi typeface to the tail of each format
 * button's label. The billing manager fills in the product details used by the remove-ads button,
 * and a purchase or restore hides that button and saves isAdsRemoved.
 */
package com.cyvevia.gpslocation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cyvevia.gpslocation.utilities.AppManager;
import com.cyvevia.gpslocation.utilities.CustomTypefaceSpan;

import in.LunaDev.Vennela;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    private TextView btnRemoveAds, btnTrue, btnMagnetic, btnMetric, btnDateFormat1, btnDateFormat2,
            btnImperial, btnTimeFormat24, btnTimeFormat12;
    private BillingManager billingManager;
    /**
     * Stays null until the billing manager reports available items. Until then the remove-ads
     * button only shows a toast.
     */
    private SkuDetails skuDetails;

    private void findViews() {
        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        btnTrue = findViewById(R.id.btnTrue);
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnMetric = findViewById(R.id.btnMetric);
        btnImperial = findViewById(R.id.btnImperial);
        btnDateFormat1 = findViewById(R.id.btnDateFormat1);
        btnDateFormat2 = findViewById(R.id.btnDateFormat2);
        btnTimeFormat24 = findViewById(R.id.btnTimeFormat24);
        btnTimeFormat12 = findViewById(R.id.btnTimeFormat12);
    }

    /**
     * A purchase and a restore have the same effect: the button is hidden and isAdsRemoved is
     * saved at once, not only in onPause.
     */
    private void initBillingLibrary() {
        billingManager = new BillingManager(this, new BillingManager.BillingManagerListener() {
            @Override
            public void onItemsAvailable(List<SkuDetails> list) {
                // Only the first reported product is kept. An empty list leaves skuDetails
                // unchanged.
                if (!list.isEmpty())
                    skuDetails = list.get(0);
            }

            @Override
            public void onPurchaseSucceed(Purchase purchase) {
                btnRemoveAds.setVisibility(View.GONE);
                AppManager.getInstance().isAdsRemoved = true;
                AppManager.getInstance().save();
            }

            @Override
            public void onPurchaseRestored() {
                btnRemoveAds.setVisibility(View.GONE);
                AppManager.getInstance().isAdsRemoved = true;
                AppManager.getInstance().save();
            }
        });
    }

    /**
     * Each handler changes only the in-memory AppManager value and then calls reloadData. Nothing
     * is written to storage until onPause.
     */
    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        btnTrue.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        });

        btnMagnetic.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        });

        btnMetric.setOnClickListener(view -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        });

        btnImperial.setOnClickListener(view -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        });

        btnDateFormat1.setOnClickListener(view -> {
            AppManager.getInstance().dateFormatType = 0;
            reloadData();
        });

        btnDateFormat2.setOnClickListener(view -> {
            AppManager.getInstance().dateFormatType = 1;
            reloadData();
        });


        btnTimeFormat24.setOnClickListener(view -> {
            AppManager.getInstance().timeFormatType = 0;
            reloadData();
        });

        btnTimeFormat12.setOnClickListener(view -> {
            AppManager.getInstance().timeFormatType = 1;
            reloadData();
        });
    }

    /**
     * Each pair of buttons gets opposite selected states. For the format types, only the values 0
     * and 1 select a button, and any other value leaves both pair members unselected.
     */
    private void reloadData() {
        btnTrue.setSelected(AppManager.getInstance().isTrueNorth);
        btnMagnetic.setSelected(!AppManager.getInstance().isTrueNorth);
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);
        btnDateFormat1.setSelected(AppManager.getInstance().dateFormatType == 0);
        btnDateFormat2.setSelected(AppManager.getInstance().dateFormatType == 1);
        btnTimeFormat24.setSelected(AppManager.getInstance().timeFormatType == 0);
        btnTimeFormat12.setSelected(AppManager.getInstance().timeFormatType == 1);
    }

    /**
     * Public with a single View parameter, which is the form an android:onClick layout attribute
     * calls. It offers the share text through a system chooser.
     */
    public void btnTell_Click(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hey! I found great app. I think you'll enjoy it!" +
                        "\n\n" +
                        "https://play.google.com/store/apps/details?id=com.cyvevia.gpslocation");

        startActivity(Intent.createChooser(sendIntent, "Location Info"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Vennela.Luna(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        findViews();
        initListeners();
        // Run once here so the buttons show the stored choices before any tap.
        reloadData();

        SpannableString str = new SpannableString(btnDateFormat1.getText());
        // The label must be at least 10 characters long, or setSpan throws
        // IndexOutOfBoundsException. For a 14-character label, the span covers characters 4 to 14.
        str.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), str.length() - 10, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat1.setText(str);

        str = new SpannableString(btnDateFormat2.getText());
        str.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), str.length() - 10, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnDateFormat2.setText(str);

        str = new SpannableString(btnTimeFormat24.getText());
        // The same tail styling is applied over the last 8 characters of the 24-hour label and
        // over the last 7 of the 12-hour label.
        str.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), str.length() - 8, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat24.setText(str);

        str = new SpannableString(btnTimeFormat12.getText());
        str.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.msyi)), str.length() - 7, str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnTimeFormat12.setText(str);

        btnRemoveAds.setOnClickListener(view -> {
            if (skuDetails != null)
                billingManager.purchaseItem(skuDetails);
            else
                Toast.makeText(this, "Pleas try again later", Toast.LENGTH_SHORT).show();
        });
        // Users who have already removed ads never see the purchase button.
        btnRemoveAds.setVisibility(AppManager.getInstance().isAdsRemoved ? View.GONE : View.VISIBLE);

        // Runs after the click listener is set. Taps that come before the billing manager reports
        // items fall through to the toast.
        initBillingLibrary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists every choice made here each time the screen pauses, including when it finishes
        // through the back button.
        AppManager.getInstance().save();
    }
}
