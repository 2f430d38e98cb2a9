/*
 * Runs the home screen that shows whether today's paper is available and opens it for reading. An
 * activity-scoped HomeViewModel supplies the page count, publish date and a status image. Tapping
 * the paper or the next button calls newClickedEvent, which needs a signed-in Firebase user, may
 * show an interstitial ad first, and then starts PageActivity with the night-mode switch state.
 * The interstitial is created in onCreateView and shared by the click path and its own close
 * listener, which reloads it and does the navigation. Other buttons share the app with an image,
 * ask for a store rating, or compose a feedback email with device details.
 */
package com.renrevia.app.tripuradarpan.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.renrevia.app.tripuradarpan.R
import com.renrevia.app.tripuradarpan.databinding.FragmentHomeBinding
import com.renrevia.app.tripuradarpan.model.HomeViewModel
import com.renrevia.app.tripuradarpan.model.NewsPaperList
import com.renrevia.app.tripuradarpan.model.Reference
import com.renrevia.app.tripuradarpan.pages.PageActivity
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import de.cketti.mailto.EmailIntentBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : Fragment() {

    /**
     * Assigned in onCreateView, so any access before the view exists throws. The click path and
     * the ad's close listener both read this one instance.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * currentUser is read at each click rather than cached, so signing in through the activity
     * takes effect on the next tap without rebuilding the fragment.
     */
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Scoped to the host activity, so this fragment sees the same paperListData as the activity
     * and any other fragment using activityViewModels.
     */
    private val homeViewModel: HomeViewModel by activityViewModels()

    /**
     * Day and month names are always English here, whatever the device language is.
     */
    @SuppressLint("SimpleDateFormat")
    val dtFormatLocalEn = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm:ss a", Locale.ENGLISH)

    /**
     * With no locale given, day and month names follow the device's default locale.
     */
    @SuppressLint("SimpleDateFormat")
    val dtFormatLocal = SimpleDateFormat("EEEE, dd MMM yyyy hh:mm:ss a")

    /**
     * Produces a 12-hour time with an AM/PM marker in English, in the JVM's default time zone. The
     * result is the time-stamp line of the feedback email.
     */
    private fun getCurrentISTTimeStringForDate(date: Date) =
        SimpleDateFormat("dd-MM-yyyy hh:mm aaa", Locale.ENGLISH).format(date)

    /**
     * Uses the same pattern as the time-stamp helper, but for epoch milliseconds. It is applied to
     * the package's install and update times.
     */
    private fun convertDate(dateInMilliseconds: Long): String {

        return SimpleDateFormat(
            "dd-MM-yyyy hh:mm aaa",
            Locale
                .ENGLISH
        ).format(
            Date(dateInMilliseconds)
        )

    }

    private fun currentVersion(): String {
        val androidVersion = Build.VERSION.RELEASE.replace("(\\d+[.]\\d+)(.*)".toRegex(), "$1")
            .toDouble()
        // The label stays "Unsupported" when no branch matches, which includes 13.0 and above and
        // anything under the first bound.
        var codeName = "Unsupported"
        //Jelly Bean
        if (androidVersion >= 4.1 && androidVersion < 4.4) codeName = "Jelly Bean"
        else if (androidVersion < 5.0) codeName = "Kit Kat"
        else if (androidVersion < 6.0) codeName = "Lollipop"
        else if (androidVersion < 7.0) codeName = "Marshmallow"
        else if (androidVersion < 8.0) codeName = "Nougat"
        else if (androidVersion < 9.0) codeName = "Oreo"
        else if (androidVersion < 10.0) codeName = "Pie"
        else if (androidVersion < 11.0) codeName = "Q"
        else if (androidVersion < 12.0) codeName = "R"
        else if (androidVersion < 13.0) codeName = "S"
        // For example, "11" gives "R v11.0, API Level: " followed by the device's SDK_INT.
        return codeName + " v" + androidVersion + ", API Level: " + Build.VERSION.SDK_INT
    }

    /**
     * Gates opening the paper behind sign-in. When an ad is ready it is shown first, and
     * navigation then happens in the ad's onAdClosed instead of here.
     */
    private fun newClickedEvent() {

        if (firebaseAuth.currentUser != null) {

            try {

                // When the ad is loaded, this branch does not navigate directly. The close
                // listener set in onCreateView loads the next ad and then opens the paper.
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                } else {

                    // While an ad is still loading, the user is not kept waiting. The paper opens
                    // at once and the pending ad can be shown on a later tap.
                    if (mInterstitialAd.isLoading) {
                        redirectToNewsPagerPage()
                    } else {
                        // Neither loaded nor loading, for example after a failed request, so a
                        // fresh load starts for next time and the user goes straight on.
                        mInterstitialAd.loadAd(AdRequest.Builder().build())
                        redirectToNewsPagerPage()
                    }

                }

            } catch (e: Exception) {

                // Any failure in the ad path still opens the paper, so ads never block reading.
                redirectToNewsPagerPage()

            }


        } else {

            // The isFinishing check keeps the dialog from being attached to an activity that is
            // being torn down.
            requireActivity().runOnUiThread {
                if (!requireActivity().isFinishing) {
                    // The login button casts the host to HomeActivity. This fragment must
                    // therefore only be hosted there, or the cast throws.
                    CFAlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.sorry_login))
                        .addButton(
                            getString(R.string.not_right_now),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.DEFAULT,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, _ -> dialog.dismiss() }
                        .addButton(
                            getString(R.string.login),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, _ ->
                            dialog.dismiss()
                            (activity as HomeActivity).displaySignIn()
                        }
                        .show()
                }
            }

        }

    }

    /**
     * Opens the reader for the fixed paper name. It reads the switch from the fragment's current
     * view, so it must only run while that view exists.
     */
    private fun redirectToNewsPagerPage() {
        val intentPage = Intent(activity, PageActivity::class.java)
        intentPage.putExtra("paperName", "TripuraDarpan") // Pass paper name
        // Night mode is passed as the string "true" or "false", not as a boolean extra, so the
        // receiver has to read it as a string.
        intentPage.putExtra(
            "nightMode",
            view!!.findViewById<Switch>(R.id.myswitch).isChecked.toString()
        )
        startActivity(intentPage)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot set to false because the fragment manager attaches the
        // returned root itself.
        val binding: FragmentHomeBinding = DataBindingUtil
            .inflate(inflater, R.layout.fragment_home, container, false)
        // requireNotNull throws at once if the fragment is not attached, instead of failing later
        // inside a click handler.
        val application = requireNotNull(this.activity).application
        val noPaper = getString(R.string.no_paper_today)

        // The observer fires only once the view lifecycle is started, which is after this method
        // has returned the root. That is why the view!! lookups inside it find the inflated views.
        homeViewModel.paperListData.observe(viewLifecycleOwner) { newsPaperList: NewsPaperList? ->
            if (newsPaperList == null) {
                // A null list means there is no paper today. The date field shows the no-paper
                // text and the status image switches to the red drawable.
                view!!.findViewById<AppCompatTextView>(R.id.txtPubDateKs).text = getString(R.string.no_paper_today)
                binding.imageks.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.red))
            } else {
                // Display paper metadata (e.g., total pages)
                view!!.findViewById<AppCompatTextView>(R.id.txtPageNoKs).text = String.format("%d", newsPaperList.totalPages ?: 0)
                // Display published date
                view!!.findViewById<AppCompatTextView>(R.id.txtPubDateKs).text = newsPaperList.publishedAt ?: getString(R.string.no_paper_today)
                // A missing page count shows as 0, and a missing publish date falls back to the
                // no-paper text, while the status image still turns green.
                binding.imageks.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.green))
            }
        }

        // Interstitial ad shown before opening the paper
        mInterstitialAd = InterstitialAd(activity)
        // The ad unit comes from Reference, so changing it there affects this screen.
        mInterstitialAd.adUnitId = Reference.interstitialAdID
        mInterstitialAd.adListener = object : AdListener() {
            // Closing the ad is the only point where a shown ad leads on to the paper. Reloading
            // here first means the next tap can show a fresh ad.
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                redirectToNewsPagerPage()
            }
        }
        // On a freshly created ad both flags are false, so this starts the first load. The checks
        // avoid a second request if one is already in flight or done.
        if (!mInterstitialAd.isLoading) {
            if (!mInterstitialAd.isLoaded) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        // The banner load follows the SDK initialize call so the request is made after
        // initialization has been requested.
        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID")
        binding.adView.loadAd(AdRequest.Builder().build())

        // Both the paper image and the next button tint the paper image as tap feedback, then run
        // the same gated open flow.
        binding.btnNewsPaperImage.setOnClickListener {
            binding
                .btnNewsPaperImage
                .setColorFilter(Color.parseColor("#FFFF99"), PorterDuff.Mode.MULTIPLY)
            newClickedEvent()
        }
        binding.btnNextPageCall.setOnClickListener {
            binding
                .btnNewsPaperImage
                .setColorFilter(Color.parseColor("#FFFF99"), PorterDuff.Mode.MULTIPLY)
            newClickedEvent()
        }

        // Only the label and, when turned on, a notice react to the switch here. The reader learns
        // the state when redirectToNewsPagerPage reads the switch.
        binding.myswitch.setOnCheckedChangeListener { _, isChecked ->

            dayNightMode(binding.txtMode, isChecked)

        }

        // The share is only built when storage write permission is already granted. Otherwise the
        // permission is requested and the user has to tap again, because the listener passed to
        // Dexter is empty.
        binding.btnShare.setOnClickListener {

            //Checking Permission
            if (activity?.let { it1 ->
                    ActivityCompat.checkSelfPermission(
                        it1,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                } == PackageManager.PERMISSION_GRANTED) {

                val appPackageName = application.applicationContext.packageName

                // Store link for this exact package, inserted into the share text.
                val url = "https://play.google.com/store/apps/details?id=$appPackageName"

                val bm = BitmapFactory.decodeResource(resources, R.drawable.largepapernew)

                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(
                        R.string.share_subject,
                        "TripuraDarpan"
                    )
                )
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.share_body, "TripuraDarpan", url
                    )
                )

                // The bitmap is written into the MediaStore images collection to get a content URI
                // that other apps can read. That URI is what goes out as the shared stream.
                val path =
                    MediaStore.Images.Media.insertImage(requireActivity().contentResolver, bm, "", null)
                val screenshotUri = Uri.parse(path)

                intent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
                // A wildcard image type lets chooser targets that accept any image format, and the
                // attached text, handle the share.
                intent.type = "image/*"

                startActivity(Intent.createChooser(intent, getString(R.string.share_by)))

            } else {

                // INTERNET is requested alongside storage, although it is granted at install time.
                // The empty listener means a grant does not resume the share.
                Dexter.withActivity(activity)
                    .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET
                    )
                    .withListener(object : BaseMultiplePermissionsListener() {}).check()

            }
        }

        // Opens a two-step dialog flow. Answering yes to enjoying the app leads to a rating
        // prompt, and answering no leads to a feedback-email prompt.
        binding.btnFeedback.setOnClickListener {

            activity!!.runOnUiThread {

                if (!activity!!.isFinishing) {

                    CFAlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.NOTIFICATION)
                        .setTitle(resources.getString(R.string.rate_us))
                        .setMessage(resources.getString(R.string.enjoy_app))
                        .addButton(
                            resources.getString(R.string.button_yes),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.POSITIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, _ ->
                            dialog.dismiss()

                            CFAlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setDialogStyle(CFAlertDialog.CFAlertStyle.NOTIFICATION)
                                .setTitle(resources.getString(R.string.rate_us))
                                .setMessage(resources.getString(R.string.play_rating_message))
                                .addButton(
                                    resources.getString(R.string.sure_ok),
                                    -1,
                                    -1,
                                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                                ) { dialogP, _ ->
                                    val appPackageName = application.applicationContext.packageName
                                    // The market scheme opens the store app directly. If no
                                    // activity handles it, the web listing is tried, and if that
                                    // also fails the tap does nothing.
                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=$appPackageName")
                                            )
                                        )
                                    } catch (anf: ActivityNotFoundException) {
                                        try {
                                            startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                                )
                                            )
                                        } catch (ale: ActivityNotFoundException) {
                                            // There's nothing we can do
                                        }

                                    }
                                    // The rating dialog is dismissed whether or not either store
                                    // intent could start.
                                    dialogP.dismiss()
                                }
                                .addButton(
                                    getString(R.string.not_right_now),
                                    -1,
                                    -1,
                                    CFAlertDialog.CFAlertActionStyle.DEFAULT,
                                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                                ) { dialogP, _ -> dialogP.dismiss() }
                                .show()

                        }
                        .addButton(
                            resources.getString(R.string.not_really),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.DEFAULT,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog, _ ->
                            dialog.dismiss()

                            CFAlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setDialogStyle(CFAlertDialog.CFAlertStyle.NOTIFICATION)
                                .setTitle(getString(R.string.rate_us))
                                .setMessage(getString(R.string.feedback_message))
                                .addButton(
                                    getString(R.string.button_yes),
                                    -1,
                                    -1,
                                    CFAlertDialog.CFAlertActionStyle.POSITIVE,
                                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                                ) { dialogP, _ ->
                                    val packageInfo: PackageInfo = application.applicationContext
                                        .packageManager.getPackageInfo(
                                            application.applicationContext.packageName,
                                            0
                                        )
                                    // Gives "name (code)", for example "2.3 (23)", using the
                                    // package's version name and code.
                                    val versionInfo = String.format(
                                        "%s (%s)",
                                        packageInfo.versionName,
                                        packageInfo.versionCode
                                    )
                                    val metrics: DisplayMetrics = DisplayMetrics()
                                    activity!!
                                        .windowManager.defaultDisplay.getMetrics(metrics)
                                    // Height comes first, so a 1080 by 1920 portrait screen reads
                                    // "1920X1080".
                                    val resolution = "${metrics.heightPixels}X${metrics.widthPixels}"
                                    // Pre-fills the email body with diagnostics, ending with a
                                    // separator and blank lines so the user's own text goes below
                                    // it.
                                    val message = "Time Stamp: ${getCurrentISTTimeStringForDate(Date())}" +
                                            "\nApp Version: $versionInfo" +
                                            "\nFirst Install Time: ${convertDate(packageInfo.firstInstallTime)}" +
                                            "\nLast Update Time: ${convertDate(packageInfo.lastUpdateTime)}" +
                                            "\nAndroid Version: ${currentVersion()}" +
                                            "\nDevice Manufacturer: ${Build.MANUFACTURER}" +
                                            "\nDevice Model: ${Build.MODEL}" +
                                            "\nDisplay Resolution: $resolution" +
                                            "\n---------------------\n\n"

                                    // Builds and launches a mailto intent with the recipients,
                                    // subject and body filled in from the diagnostics above.
                                    EmailIntentBuilder.from(application.applicationContext)
                                        .to("feedback@mail.example")
                                        .cc("support@mail.example")
                                        .subject("New Feedback for TripuraDarpan App")
                                        .body(message)
                                        .start()
                                    dialogP.dismiss()

                                }
                                .addButton(
                                    getString(R.string.button_no),
                                    -1,
                                    -1,
                                    CFAlertDialog.CFAlertActionStyle.DEFAULT,
                                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                                ) { dialogP, _ -> dialogP.dismiss() }
                                .show()
                        }
                        .show()


                }

            }

        }

        // Returning the binding root is what makes the view!! lookups in the observer and redirect
        // resolve to these same inflated views.
        return binding.root
    }

    /**
     * Turning the switch on shows a one-time notice and sets the night label. Turning it off only
     * sets the day label.
     */
    private fun dayNightMode(txtMode: TextView, aBoolean: Boolean) {
        if (aBoolean) {

            // Errors while showing the notice are swallowed, so the label below is still updated.
            try {

                activity!!.runOnUiThread {

                    if (!activity!!.isFinishing) {
                        CFAlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                            .setTitle(getString(R.string.night_mode_activated))
                            .setMessage(getString(R.string.night_mode_message, "TripuraDarpan"))
                            .setHeaderView(R.layout.alert_dialog_mode)
                            .addButton(
                                getString(R.string.thats_cool),
                                -1,
                                -1,
                                CFAlertDialog.CFAlertActionStyle.POSITIVE,
                                CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                            ) { dialog, _ -> dialog.dismiss() }
                            .show()
                    }

                }


            } catch (_: Exception) {
            }

            // Runs after the dialog has been posted, so the label changes even if no dialog was
            // shown because the activity was finishing.
            txtMode.text = getString(R.string.night_mode_new)

        } else {
            txtMode.text = getString(R.string.day_mode_new)
        }
    }
}
