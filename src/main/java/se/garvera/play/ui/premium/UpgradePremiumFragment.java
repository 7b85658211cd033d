/*
 * Shows the premium benefits: a banner image scaled to the screen width, a list of title and
 * detail pairs, and an upgrade button. onCreateView sizes the image, shows the button only for
 * restricted users and fills the list. A click opens BuyPremiumFragment when a connection is
 * available and shows a toast otherwise. The title is chosen again on every resume.
 */
package se.garvera.play.ui.premium;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.config.Partner;
import se.garvera.play.model.LabelPair;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

public class UpgradePremiumFragment extends BaseFragment implements View.OnClickListener {

    private ImageView premiumImage;
    private RecyclerView recyclerView;
    /**
     * buildPremiumItems replaces this with a fixed-size list from Arrays.asList, so adding or
     * removing items would throw UnsupportedOperationException.
     */
    private List<LabelPair> premiumItems = new ArrayList<>();

    private void buildPremiumItems() {
        // Turns "%@" into {0} so the flavor name can be inserted into the second detail.
        String premiumDetail2 = getString(R.string.premium_detail_2).replace("%@","{0}");
        premiumDetail2 = MessageFormat.format(premiumDetail2, PlayConfig.getFlavorName(getActivity()));

        LabelPair item1 = new LabelPair(getString(R.string.premium_title_1), getString(R.string.premium_detail_1));
        LabelPair item2 = new LabelPair(getString(R.string.premium_title_2), premiumDetail2);
        LabelPair item3 = new LabelPair(getString(R.string.premium_title_3), getString(R.string.premium_detail_3));
        LabelPair item4 = new LabelPair(getString(R.string.premium_title_4), getString(R.string.premium_detail_4));

        LabelPair journal1 = new LabelPair(getString(R.string.premium_title_hko_1), getString(R.string.premium_detail_hko_1));
        LabelPair journal2 = new LabelPair(getString(R.string.premium_title_hko_2), getString(R.string.premium_detail_hko_2));

        LabelPair[] items = {item1, item2, item3, item4};
        LabelPair[] journalItems = {journal1, journal2};

        // When Partner.HKO.code equals "khplay", only the two journal items are listed; otherwise
        // the four standard items are.
        if ("khplay".equals(Partner.HKO.code)){
            premiumItems = Arrays.asList(journalItems);
        } else {
            premiumItems = Arrays.asList(items);
        }
    }

    private void setupRecyclerView() {

        // The items must be built first, because the adapter keeps the list it receives.
        // Rebuilding later replaces the field and would not reach this adapter.
        buildPremiumItems();
        PremiumAdapter adapter = new PremiumAdapter(getActivity(), premiumItems);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void resizePremiumImage() {

        float imageRatio = Utils.getImageRatioFromResource(getResources(), R.drawable.premium);
        // A zero ratio is skipped to avoid dividing by zero. Otherwise the height is the screen
        // width divided by the ratio, so 1080 and 2.0 give 540.
        if (imageRatio != 0) {
            int targetHeight = (int) (Utils.getSystemScreenWidth() / imageRatio);
            premiumImage.getLayoutParams().height = targetHeight;
            Log.d("UpgradePremiumFragment", "image height is set to " + Integer.toString(targetHeight));
        }
    }

    private void updateTitle(){

        // needsUpgrade true gives the plain premium title; false gives the upgrade title.
        if (UserHelper.INSTANCE.needsUpgrade()) {
            setTitle(getString(R.string.premium));
        } else {
            setTitle(getString(R.string.upgrade_to_premium));
        }
    }

    // Interface
    @Override
    public void onClick(View button) {

        //Is there connection?
        boolean connectionAvailable = DownloadCacheManager.getInstance().hasActiveConnection();
        // The buy screen is opened only with an active connection; otherwise a long toast explains
        // that the server cannot be reached.
        if (connectionAvailable) {
            BuyPremiumFragment buyPremiumFragment = new BuyPremiumFragment();
            // Adds the buy fragment to the back stack under a shared tag, so its cancel button
            // pops back to this screen.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().replace(R.id.content_frame, buyPremiumFragment, "BUY_PREMIUM_TAG").addToBackStack("BUY_PREMIUM_TAG").commit();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_upgrade_premium, container, false);
        this.premiumImage = (ImageView) root.findViewById(R.id.imageViewPremium);
        recyclerView = (RecyclerView) root.findViewById(R.id.fragment_upgrade_premium_recycler_view);

        resizePremiumImage();

        Button upgradeButton = (Button) root.findViewById(R.id.button_upgrade);
        upgradeButton.setOnClickListener(this);
        // The upgrade button is shown only to restricted users.
        if (UserHelper.INSTANCE.isRestricted()){
            upgradeButton.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.GONE);
            upgradeButton.setOnClickListener(this);
        }

        setupRecyclerView();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

}
