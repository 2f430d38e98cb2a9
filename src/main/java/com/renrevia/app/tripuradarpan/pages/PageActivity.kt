/*
 * Shows the pages of one newspaper for a chosen date, as a swipeable pager with a tab for each
 * page. It asks HomeViewModel to read the paper for a date, and an observer on paperListData
 * either builds one PageFragment per page or shows an error panel. If today's paper is missing,
 * the observer asks once for yesterday's paper instead. A date picker lets the user request
 * another date, and an interstitial ad is loaded up front and shown after a pick. The observer and
 * the picker share dateNew, dateNewFileName and cal, so the date last requested decides both the
 * fallback and the file-name date passed to each page.
 */
package com.renrevia.app.tripuradarpan.pages

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.eftimoff.viewpagertransformers.DepthPageTransformer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.renrevia.app.tripuradarpan.R
import com.renrevia.app.tripuradarpan.databinding.ActivityPageBinding
import com.renrevia.app.tripuradarpan.model.HomeViewModel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageActivity : AppCompatActivity() {
    private val homeViewModel : HomeViewModel by viewModels()
    /**
     * Set to yesterday in onCreate and used only as the fallback date when today's paper is
     * missing.
     */
    var cal: Calendar = GregorianCalendar()
    /**
     * Same date as the slash-separated fields, but written as a two-digit day, three-letter
     * English month and four-digit year with no separators, for use in page file names.
     */
    var dateNewFileName : String = SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).format(Date())
    private val viewModelJob = Job()
    /**
     * Work is launched on the IO dispatcher, but each block switches to Main at once because it
     * touches views and dialogs.
     */
    private val coroutineScope = CoroutineScope(viewModelJob + Dispatchers.IO)
    var todayDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date())
    /**
     * Holds the date last requested. It starts equal to todayDate, and the observer's fallback
     * relies on that equality.
     */
    var dateNew = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date())
    lateinit var binding: ActivityPageBinding
    lateinit var mInterstitialAd: InterstitialAd
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any pending launched block from touching the views of a
        // destroyed activity.
        viewModelJob.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)
        val paperName = intent.getStringExtra("paperName")
        val nightMode = intent.getStringExtra("nightMode")
        // Inflates the layout again through data binding, replacing the content view set just
        // above, so every view access goes through binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_page)

        cal.time = Date()
        // Moves cal back one day so the fallback can request yesterday's paper.
        cal.add(Calendar.DAY_OF_MONTH, -1)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Starts loading a fresh ad once one is closed, so the next date pick can show it.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        if (!mInterstitialAd.isLoading && !mInterstitialAd.isLoaded) {
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)
        }

        // The !! throws if the intent carries no paperName extra.
        homeViewModel.readTodaysPaper(paperName!!, todayDate)
        val newFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val parse = newFormat.parse(todayDate)
        // Parsing and reformatting with the same pattern keeps today's dd/MM/yyyy text, but this
        // formatter uses the default locale.
        binding.txtDate.text = SimpleDateFormat("dd/MM/yyyy").format(parse!!)

        homeViewModel.paperListData.observe(
            this@PageActivity,
            { list ->
                if (list != null) {
                    binding.errorLayout.visibility = View.GONE
                    binding.viewPager.visibility = View.VISIBLE
                    binding.tabs.visibility = View.VISIBLE
                    coroutineScope.launch {
                        withContext(Dispatchers.Main) {
                            val adapter = MyViewPagerAdapter(supportFragmentManager)
                            // Numbering starts at 1 for the tab titles, and the counter is
                            // advanced once per page.
                            var i = 1
                            for (pageNo in list.pages!!) {
                                val pageFragment = PageFragment()
                                val bundle = Bundle()
                                bundle.putString("paperName", paperName)
                                bundle.putString("nightMode", nightMode)
                                bundle.putString("Text", pageNo)
                                bundle.putString("dateToday", list.paperDate)
                                // Read when the observer fires, so it holds the file-name date of
                                // whichever date was requested last.
                                bundle.putString("dateTodayFileName", dateNewFileName)
                                pageFragment.arguments = bundle
                                adapter.addFragment(
                                    pageFragment, getString(R.string.page_no, (i++).toString())
                                )
                            }
                            binding.viewPager.adapter = adapter
                            // After the loop i is the page count plus one, so --i keeps every page
                            // alive offscreen. For example, 3 pages leave i at 4 and set a limit
                            // of 3.
                            binding.viewPager.offscreenPageLimit = --i
                            binding.viewPager.setPageTransformer(true, DepthPageTransformer())
                            binding.tabs.setupWithViewPager(binding.viewPager)
                            binding.tabs.visibility = View.VISIBLE
                            binding.viewPager.visibility = View.VISIBLE
                            binding.errorLayout.visibility = View.GONE
                        }
                    }
                } else {
                    // The retry happens only while the request is for today. After it, dateNew
                    // holds yesterday, so a second missing paper shows the error without looping.
                    // Picking today in the picker makes the fallback possible again.
                    if (dateNew == todayDate) {
                        dateNew = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(cal.time)
                        dateNewFileName = SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).format(cal.time)
                        homeViewModel.readTodaysPaper(paperName!!, dateNew)
                        binding.txtDate.text = SimpleDateFormat("dd/MM/yyyy").format(cal.time)
                    }
                    // The error panel is shown even while the retry for yesterday is pending. A
                    // later non-null list hides it again.
                    binding.errorLayout.visibility = View.VISIBLE
                    binding.viewPager.visibility = View.INVISIBLE
                    binding.tabs.visibility = View.INVISIBLE
                    binding.textViewBig.text = this@PageActivity.getString(R.string.sorry)
                    binding.textViewSmall.text = this@PageActivity.getString(R.string.sorry_message)
                    Snackbar.make(
                        binding.constrantView,
                        getString(R.string.sorry_snackbar),
                        Snackbar.LENGTH_SHORT
                    )
                        .show()
                }

            }
        )

        //show date picker when button clicked
        binding.btnDateShow.setOnClickListener {
            coroutineScope.launch {
                withContext(Dispatchers.Main){
                    val instance = Calendar.getInstance(Locale.ENGLISH)
                    // Uses a custom style on Lollipop and later, otherwise a dark Holo theme, and
                    // opens on the current day.
                    val datePickerDialog = DatePickerDialog(
                        this@PageActivity,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.style.MyDatePickerDialogStyle else AlertDialog.THEME_HOLO_DARK,
                        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                            val newDate = Calendar.getInstance()
                            // Kotlin's indexed set calls Calendar.set(year, month, day), leaving
                            // the current time of day in place.
                            newDate[year, month] = dayOfMonth
                            val dateOld = dateNew
                            dateNew = SimpleDateFormat(
                                "dd/MM/yyyy",
                                Locale.ENGLISH
                            ).format(newDate.time)
                            dateNewFileName =
                                SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).format(newDate.time)
                            // A paper is requested only for a date other than the one last
                            // requested, because that paper was already requested.
                            if (dateNew != dateOld) {
                                homeViewModel.readTodaysPaper(paperName!!, dateNew)
                                binding.txtDate.text = SimpleDateFormat(
                                    "dd/MM/yyyy"
                                ).format(newDate.time)
                            }
                            // Shows the ad on any pick if it is ready; otherwise it only starts a
                            // load, so this pick shows no ad.
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            } else {
                                val adRequest = AdRequest.Builder().build()
                                mInterstitialAd.loadAd(adRequest)
                            }
                        },
                        instance[Calendar.YEAR],
                        instance[Calendar.MONTH],
                        instance[Calendar.DAY_OF_MONTH]
                    )
                    datePickerDialog.show()
                }
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, so a position indexes both. Fragments are
     * created up front by the observer rather than on demand.
     */
    class MyViewPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(
        manager
    ) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val titleList: MutableList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            titleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        /**
         * Returning null and ignoring restore turns off the adapter's fragment state saving, so
         * pages are rebuilt only from the fragments added by the observer.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
    }

}
