/*
 * Builds an about screen that fills itself from two separate asynchronous loads: team details
 * (name, localized intro, member grid) and release notes (version and localized note chips).
 * onCreateView inflates the layout, caches every view in fields and gives six cards distinct
 * colours from a shuffled index list. onViewCreated then starts both loads, and their callbacks
 * write into those fields, so the views and colorIndices must exist before either callback runs.
 * Each success path hides the shared progress bar and reveals its own cards, so whichever load
 * finishes first removes the spinner. A failure only shows a snackbar and leaves that load's cards
 * hidden.
 */
package io.github.renmezo.easynews.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.AboutUsMemberAdapter;
import io.github.renmezo.easynews.info.ReleaseNotes;
import io.github.renmezo.easynews.info.TeamInfo;
import io.github.renmezo.easynews.info.TeamInfoLoader;
import io.github.renmezo.easynews.info.UiThread;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AboutAppFragment extends Fragment {

  /**
   * Set only by the team-info callback. setupTeamMembers reads it, so it stays null until that
   * load succeeds.
   */
  private TeamInfo teamInfo;
  /**
   * Captured in onAttach and used later by the load callbacks, chip creation and URL opening.
   */
  private Context context;
  private ProgressBar loadProgressBar;

  private TextView teamName;
  private TextView teamIntro;

  private ImageView teamLogo;
  private TextView versionNum;

  private TextView currentVersionNum;

  private RecyclerView teamMembersList;
  private ReleaseNotes updateInfo;
  private ChipGroup updatesLog;

  private CardView teamMemberInfoCard;

  private RelativeLayout teamInfoContainer;
  private CardView officialWebsiteCard;
  private CardView updateInfoCard;
  private CardView currentVersionCard;
  /**
   * Holds 0..10 in shuffled order. The first six entries pick the card colours, and entry 5 is
   * reused for every release-note chip, so the chips match the current-version card.
   */
  private ArrayList<Integer> colorIndices;

  /**
   * Lays the members out in a three-column vertical staggered grid. Nested scrolling is turned off
   * so the list moves with the enclosing scroll container instead of scrolling by itself. This
   * must run after teamInfo is assigned, because the adapter is built from its member list.
   */
  private void setupTeamMembers() {

    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
    teamMembersList.setLayoutManager(layoutManager);
    teamMembersList.setHasFixedSize(true);

    AboutUsMemberAdapter adapter = new AboutUsMemberAdapter(context, teamInfo.getMembers());
    teamMembersList.setAdapter(adapter);
    teamMembersList.setNestedScrollingEnabled(false);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);

    // The loads start here rather than in onCreateView because their callbacks write to the views
    // cached there. They run independently and may complete in either order.
    TeamInfoLoader.loadTeamInfo(new TeamInfoLoader.TeamInfoListener() {
      @Override
      public void onLoaded(TeamInfo teamInfo) {
        AboutAppFragment.this.teamInfo = teamInfo;

        teamLogo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Tapping the logo opens a zoomable view of the eler_badge drawable, not of any image
            // carried in teamInfo.
            UiUtils.showZoomableImage(R.drawable.eler_badge, context);
          }
        });

        teamName.setText(AboutAppFragment.this.teamInfo.getName());

        // The device language code (for example "ja") is the key into the intros map. A language
        // with no entry, such as "fr" when only "ja" and "en" exist, falls back to the "en" text.
        String locale = Locale.getDefault().getLanguage();
        String teamIntroString = "";

        if (AboutAppFragment.this.teamInfo.getIntros().containsKey(locale)) {
          teamIntroString = AboutAppFragment.this.teamInfo.getIntros().get(locale);
        } else {
          teamIntroString = AboutAppFragment.this.teamInfo.getIntros().get("en");
        }

        teamIntro.setText(teamIntroString);

        // This is reached only after teamInfo is set above, which setupTeamMembers depends on.
        setupTeamMembers();
        // Both loads reach this same check, so the spinner disappears as soon as either one
        // succeeds, and a failing load never hides it.
        if (loadProgressBar.getVisibility() == View.VISIBLE) {
          loadProgressBar.setVisibility(View.GONE);
        }
        teamInfoContainer.setVisibility(View.VISIBLE);
        officialWebsiteCard.setVisibility(View.VISIBLE);
        teamMemberInfoCard.setVisibility(View.VISIBLE);

        // The website card becomes clickable only once team info has loaded. Its URL comes from a
        // string resource.
        officialWebsiteCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UiUtils.openUrl(context, getString(R.string.official_website_url));
          }
        });

      }

      @Override
      public void onError(String s) {

        // On failure the team cards stay hidden, and the spinner remains unless the release-notes
        // load succeeds.
        UiUtils.showSnackbar(s);

      }
    });


    UiThread.loadUpdateNotes(new UiThread.UpdateNotesListener() {
      @Override
      public void onLoaded(ReleaseNotes releaseNotes) {

        updateInfo = releaseNotes;
        versionNum.setText(updateInfo.getVersion());

        // The current-version card shows this fixed string, while versionNum above shows the
        // version from the loaded release notes.
        currentVersionNum.setText("13.3.0");

        // Same language lookup as the intro: the notes for the device language, otherwise the "en"
        // list.
        String locale = Locale.getDefault().getLanguage();
        ArrayList<String> notes = null;

        if (updateInfo.getNotes().containsKey(locale)) {
          notes = updateInfo.getNotes().get(locale);
        } else {
          notes = updateInfo.getNotes().get("en");
        }

        // Creates one chip per note line, in list order. Each chip is styled from the default_chip
        // XML and tinted with the colour picked by colorIndices.get(5).
        for (int i = 0; i < notes.size(); i++) {
          Chip updateNoteItem = new Chip(context);
          updateNoteItem.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));

          updateNoteItem.setChipBackgroundColor(context.getResources()
              .getColorStateList(UiUtils.getKeepColor(colorIndices.get(5))));

          updateNoteItem.setText(notes.get(i));
          updatesLog.addView(updateNoteItem);
        }

        if (loadProgressBar.getVisibility() == View.VISIBLE) {
          loadProgressBar.setVisibility(View.GONE);
        }
        updateInfoCard.setVisibility(View.VISIBLE);
        currentVersionCard.setVisibility(View.VISIBLE);

      }

      @Override
      public void onError(String s) {
        // Failure leaves the update and current-version cards hidden.
        UiUtils.showSnackbar(s);
      }
    });
  }


  /**
   * Takes no arguments, because all content comes from the loads in onViewCreated.
   */
  public static AboutAppFragment newInstance() {

    return new AboutAppFragment();

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The view is inflated without attaching it to container, because the Fragment framework adds
    // the returned view itself.
    View rootView = inflater.inflate(R.layout.fragment_about, container, false);

    teamInfoContainer = (RelativeLayout) rootView.findViewById(R.id.team_info);

    // Builds a permutation of 0..10 so the six cards below get six different entries. For example,
    // a shuffle starting [7, 2, 9, 0, 4, 5, ...] gives the logo card colour 7 and the intro card
    // colour 2.
    colorIndices = new ArrayList<>();

    for (int i = 0; i < 11; i++) {
      colorIndices.add(i);
    }

    // Shuffled indices give each card a random colour
    Collections.shuffle(colorIndices);


    // Cards use entries 0 to 5 in layout order. Entry 5 is shared with the note chips created
    // later.
    CardView logoBackground = (CardView) rootView.findViewById(R.id.team_logo_card);
    logoBackground.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(0))));

    CardView companyNameBackground = (CardView) rootView.findViewById(R.id.company_NameIntro_container);

    companyNameBackground.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(1))));

    officialWebsiteCard = (CardView) rootView.findViewById(R.id.offical_website);
    officialWebsiteCard.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(2))));

    teamMemberInfoCard = (CardView) rootView.findViewById(R.id.team_member_info);
    teamMemberInfoCard.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(3))));

    updateInfoCard = (CardView) rootView.findViewById(R.id.update_info);
    updateInfoCard.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(4))));

    currentVersionCard = (CardView) rootView.findViewById(R.id.current_version_info);
    currentVersionCard.setCardBackgroundColor(
        getResources().getColor(UiUtils.getKeepColor(colorIndices.get(5))));


    teamMembersList = (RecyclerView) rootView.findViewById(R.id.team_members);


    teamLogo = (ImageView) rootView.findViewById(R.id.team_logo);
    teamName = (TextView) rootView.findViewById(R.id.team_name);
    teamIntro = (TextView) rootView.findViewById(R.id.team_intro);

    versionNum = (TextView) rootView.findViewById(R.id.version_num);
    currentVersionNum = (TextView) rootView.findViewById(R.id.current_version_num);
    updatesLog = (ChipGroup) rootView.findViewById(R.id.updates_log);

    loadProgressBar = (ProgressBar) rootView.findViewById(R.id.load_progressBar);


    return rootView;
  }
}
