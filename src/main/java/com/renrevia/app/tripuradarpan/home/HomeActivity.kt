/*
 * Hosts the main screen: it inflates the bound layout, wires the toolbar and bottom navigation to
 * one NavController, asks the view model for today's paper and shows the signed-in reader's name,
 * email and photo in a header. Google One Tap supplies an ID token, which is exchanged for a
 * Firebase sign-in; the reader's Firestore document is then merged with the FCM token and a topic
 * subscription is made. One top-menu item switches between login and logout by reading Firebase's
 * current user. A reset item clears the cache and signs out on a background coroutine. While the
 * activity is resumed, back presses go through a registered handler that shows an exit
 * confirmation dialog.
 */
package com.renrevia.app.tripuradarpan.home

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.crowdfire.cfalertdialog.CFAlertDialog
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.renrevia.app.tripuradarpan.R
import com.renrevia.app.tripuradarpan.databinding.ActivityHomeBinding
import com.renrevia.app.tripuradarpan.model.BackPressHandler
import com.renrevia.app.tripuradarpan.model.BackPressRegistrar
import com.renrevia.app.tripuradarpan.model.HomeViewModel
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * The activity implements BackPressRegistrar itself, so its own onResume fills the handler slot
 * below.
 */
class HomeActivity : AppCompatActivity() , BackPressRegistrar {
    //region Firebase Variables
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    private val fcmInstance: FirebaseMessaging = FirebaseMessaging.getInstance()
    private val db = Firebase.firestore

    //endregion

    private val TAG = "AlexMorgan : "


    /**
     * Assigned in onCreate; any access before that throws.
     */
    lateinit var binding: ActivityHomeBinding
    private val homeViewModel: HomeViewModel by viewModels()
    private var viewModelJob = Job()
    /**
     * Work launched here runs on the IO pool, so any view change inside it must switch to
     * Dispatchers.Main, as the reset item does.
     */
    private val coroutineScope = CoroutineScope(viewModelJob + Dispatchers.IO)

    /**
     * Holds at most one handler; a new registration replaces the previous one.
     */
    private var registeredHandler: BackPressHandler? = null
    private lateinit var rootView: View
    /**
     * Formatted once, when the activity is constructed, as a two-digit day and month and a
     * four-digit year separated by slashes. An activity left open past midnight therefore keeps
     * requesting the earlier day's paper.
     */
    private val todayDate: String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date())

    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutineScope so a reset still running no longer touches this activity.
        viewModelJob.cancel()
    }

    //region Register and UnRegister onBackPressed
    override fun registerHandler(handler: BackPressHandler) {
        registeredHandler = handler
    }

    /**
     * Ignores which handler is passed and clears the slot regardless.
     */
    override fun unregisterHandler(handler: BackPressHandler) {
        registeredHandler = null
    }

    //endregion

    private fun deleteCache(context: Context) {
        // Any exception thrown while walking the cache directory is swallowed, so a partial
        // deletion goes unreported.
        try {
            val dir: File = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory, so every child has
     * to go before its parent. The first child that fails ends the walk with false and leaves its
     * remaining siblings and the parent in place. A null path, or one that is neither file nor
     * directory, returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success: Boolean = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            // Reached once every child is gone; an empty directory skips the loop and is deleted
            // directly.
            dir.delete()
        } else if (dir != null && dir.isFile) dir.delete() else false
    }

    override fun onBackPressed() {
        // A registered handler's false return stops here, so the default back action runs only
        // while the slot is empty.
        if (registeredHandler != null && !registeredHandler!!.onBackPressed()) return
        super.onBackPressed()
    }

    // Asks for confirmation before leaving the app
    private val backPressHandler: BackPressHandler = object : BackPressHandler {
        // Always returns false, so the default back action is suppressed and the activity closes
        // only through the dialog's confirm button calling finish.
        override fun onBackPressed(): Boolean {
            this@HomeActivity.runOnUiThread {
                // Skips the dialog once the activity is already finishing, so no window is opened
                // for an activity on its way out.
                if (!this@HomeActivity.isFinishing) {
                    CFAlertDialog.Builder(this@HomeActivity)
                        .setCancelable(false)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                        .setTitle(getString(R.string.peper_title, "TripuraDarpan"))
                        .setMessage(getString(R.string.app_exit_message))
                        .setHeaderView(R.layout.alert_dialog_exit)
                        .addButton(
                            getString(R.string.not_right_now),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.DEFAULT,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        .addButton(
                            getString(R.string.button_yes),
                            -1,
                            -1,
                            CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                            CFAlertDialog.CFAlertActionAlignment.JUSTIFIED
                        ) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            finish()
                        }
                        .show()
                }
            }
            return false
        }
    }

    override fun onResume() {
        super.onResume()
        if (this is BackPressRegistrar) {
            // Registration follows the visible lifecycle: it is set on every resume and cleared in
            // onStop, so repeated resumes just overwrite the same handler.
            registerHandler(backPressHandler)
        }
    }

    override fun onStop() {
        if (this is BackPressRegistrar) {
            unregisterHandler(backPressHandler)
        }
        // The handler is cleared before the superclass stops the activity.
        super.onStop()
    }
    //region One Tap SignIn Code
    private lateinit var signInRequest: BeginSignInRequest
    /**
     * Both requests ask for a Google ID token for the same server client ID. The sign-in request
     * offers only accounts that have already authorised the app, while the sign-up request lists
     * every account.
     */
    private lateinit var signUpRequest: BeginSignInRequest
    /**
     * Created in onCreate; displaySignIn and the result callback both use it, so neither may run
     * before then.
     */
    private lateinit var oneTapClient: SignInClient


    /**
     * Turns the Google ID token into a Firebase credential and signs in. On success it notes
     * whether Firebase created the account, then waits for the FCM registration token before
     * touching the header or Firestore. If the token request fails, nothing further happens, not
     * even the menu update.
     */
    private fun loginWithFirebase(googleIdToken: String, mAuth: FirebaseAuth) {
        val googleCredentials = GoogleAuthProvider.getCredential(googleIdToken, null)
        mAuth.signInWithCredential(googleCredentials).addOnCompleteListener { mAuthTask ->
            if (mAuthTask.isSuccessful) {
                // This flag decides whether createdAt is written, so the creation time is set only
                // on the first login.
                val newUser: Boolean = mAuthTask.result.additionalUserInfo!!.isNewUser

                fcmInstance.token.addOnCompleteListener { gcmTask ->
                    if (gcmTask.isSuccessful) {

                        binding.txtNameNew.text = mAuth.currentUser!!.displayName
                        binding.txtEmailNew.text = mAuth.currentUser!!.email
                        val imagePath: String = mAuth.currentUser!!.photoUrl.toString()
                        val gcm = gcmTask.result.toString()
                        try {
                            Picasso.get().load(imagePath).into(binding.circularImageViewNew)
                        } catch (e: Exception) {
                        }

                        // The map is merged, not overwritten. A returning user gets six keys, and
                        // createdAt and any other stored fields stay as they are; a new user gets
                        // seven keys. arrayUnion adds the paper name only if the list lacks it, so
                        // repeated logins keep a single entry.
                        val usersData: MutableMap<String, Any?> = if (newUser) {
                            hashMapOf(
                                "displayName" to mAuth.currentUser!!.displayName,
                                "emailId" to mAuth.currentUser!!.email,
                                "uid" to mAuth.currentUser!!.uid,
                                "createdAt" to FieldValue.serverTimestamp(),
                                "lastLoginAt" to FieldValue.serverTimestamp(),
                                "myPaperList" to FieldValue.arrayUnion("TripuraDarpan"),
                                "fcmTokenTripuraDarpan" to gcm
                            )
                        } else {
                            hashMapOf(
                                "displayName" to mAuth.currentUser!!.displayName,
                                "emailId" to mAuth.currentUser!!.email,
                                "uid" to mAuth.currentUser!!.uid,
                                "lastLoginAt" to FieldValue.serverTimestamp(),
                                "myPaperList" to FieldValue.arrayUnion("TripuraDarpan"),
                                "fcmTokenTripuraDarpan" to gcm
                            )
                        }
                        // The document ID is the Firebase uid, so each account maps to exactly one
                        // reader document.
                        val readerDocument = db.collection("readersData").document(mAuth.currentUser!!.uid)
                        readerDocument.set(usersData, SetOptions.merge()).addOnSuccessListener {
                            // Only after the write succeeds are the topic subscription made and
                            // today's paper requested again.
                            fcmInstance.subscribeToTopic("TripuraDarpan")
                            homeViewModel.readTodaysPaper("TripuraDarpan", todayDate)
                            Toast.makeText(this, getString(R.string.congs_login), Toast.LENGTH_LONG).show()
                        }.addOnFailureListener {
                            Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_LONG).show()
                        }


                        // Runs as soon as the write is started, without waiting for its result, so
                        // the menu shows logout even if the Firestore write later fails.
                        updateLogOutMenu()
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the Activity Result API requires. The returned intent is parsed into a credential. A
     * credential without an ID token gets one toast, and an ApiException (for example, when the
     * user dismisses the sheet) gets another.
     */
    private val oneTapResult =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult())
        { result ->
            try {
                val googleCredential = oneTapClient.getSignInCredentialFromIntent(result.data)
                val googleIdToken = googleCredential.googleIdToken
                if (googleIdToken != null) {
                    loginWithFirebase(googleIdToken, firebaseAuth)
                } else {
                    Toast.makeText(this, getString(R.string.failed_login), Toast.LENGTH_LONG).show()
                }
            } catch (e: ApiException) {
                Toast.makeText(this, getString(R.string.exception_login), Toast.LENGTH_LONG).show()
            }
        }

    // Launches the One Tap sign-in UI
    fun displaySignIn() {
        // The first attempt uses only previously authorised accounts. If Google has none to offer,
        // the failure listener falls back to displaySignUp. A SendIntentException while launching
        // is swallowed, so nothing appears.
        oneTapClient.beginSignIn(signInRequest)
            .addOnSuccessListener(this) { result ->
                try {
                    val intentSenderRequest =
                        IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()
                    oneTapResult.launch(intentSenderRequest)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
            .addOnFailureListener(this) { e ->
                displaySignUp()
            }
    }

    /**
     * Last step of the chain: a failure here means no account can be offered, and the user sees
     * only a toast.
     */
    private fun displaySignUp() {
        oneTapClient.beginSignIn(signUpRequest)
            .addOnSuccessListener(this) { result ->
                try {
                    val intentSenderRequest =
                        IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()
                    oneTapResult.launch(intentSenderRequest)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
            .addOnFailureListener(this) { e ->
                Toast.makeText(this, getString(R.string.unavailable_login), Toast.LENGTH_LONG).show()
            }
    }

    //endregion
    private lateinit var navController: NavController
    /**
     * Assigned in onCreateOptionsMenu; updateLogOutMenu reads it, so calling that method before
     * the menu exists throws.
     */
    private lateinit var topMenu: Menu

    /**
     * One item serves both actions, and its title follows firebaseAuth.currentUser: null gives the
     * login label, and any user gives the logout label.
     */
    private fun updateLogOutMenu() {
        val logOut: MenuItem = topMenu.findItem(R.id.logOut)
        if (firebaseAuth.currentUser == null) {
            logOut.title = getString(R.string.login)
        } else {
            logOut.title = getString(R.string.logout)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_home)
        rootView = binding.root
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Hiding the title and blanking both title and subtitle keep the action bar free of the
        // default activity label.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.title = ""
        supportActionBar!!.subtitle = ""

        // The client and both requests must be set here, before displaySignIn runs below, because
        // they are lateinit.
        oneTapClient = Identity.getSignInClient(this)
        signUpRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(getString(R.string.your_web_client_id))
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .build()

        signInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(getString(R.string.your_web_client_id))
                    .setFilterByAuthorizedAccounts(true)
                    .build()
            )
            .build()

        // Requested whatever the sign-in state; a successful login requests it again.
        homeViewModel.readTodaysPaper("TripuraDarpan", todayDate)

        // A signed-out user is prompted on every creation of the activity, including recreation
        // after a configuration change.
        if (firebaseAuth.currentUser == null) {
            displaySignIn()
        } else {
            binding.txtNameNew.text = firebaseAuth.currentUser!!.displayName
            binding.txtEmailNew.text = firebaseAuth.currentUser!!.email
            val imagePath = firebaseAuth.currentUser!!.photoUrl.toString()
            try {
                Picasso.get().load(imagePath).into(binding.circularImageViewNew)
            } catch (e: Exception) {
            }
        }

        // The listener overrides nothing, so grant or denial results are ignored and no code waits
        // on them.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
            ).withListener(object : BaseMultiplePermissionsListener() {}).check()

        // Looked up after setContentView because the host fragment lives in the inflated layout;
        // the bottom bar and the toolbar then follow the same controller.
        navController = findNavController(R.id.homeNavFragment)

        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView.setupWithNavController(navController)

        toolbar.setupWithNavController(navController)

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        // Stored for updateLogOutMenu, which runs here so the title is correct the first time the
        // menu appears.
        topMenu = menu
        updateLogOutMenu()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Items not matched below go to NavigationUI, which navigates when an item ID matches a
     * destination and otherwise falls back to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.logOut -> {
                // When signed out, the item starts sign-in. When signed in, it signs out of both
                // the One Tap client and Firebase, then resets the header to the paper name, the
                // newspaper caption and a placeholder image.
                if (firebaseAuth.currentUser == null) {
                    displaySignIn()
                } else {
                    oneTapClient.signOut()
                    firebaseAuth.signOut()
                    binding.txtNameNew.text = "TripuraDarpan"
                    binding.txtEmailNew.text = getString(R.string.daily_newspaper)
                    try {
                        Picasso.get().load(R.drawable.unknown).into(binding.circularImageViewNew)
                    } catch (e: Exception) {
                    }
                    Toast.makeText(this, getString(R.string.congs_logout), Toast.LENGTH_LONG).show()
                }
                // Runs in both branches. After displaySignIn the user is still null, so the title
                // stays on login until loginWithFirebase updates it.
                updateLogOutMenu()
                true
            }
            R.id.action_renrevia -> {
                // Opens the web page in whatever app handles ACTION_VIEW.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/")))
                true
            }
            R.id.action_reset -> {
                // Shown on the main thread before the coroutine starts, and dismissed only in the
                // coroutine's last Main block.
                val dialog = indeterminateProgressDialog(getString(R.string.reset_message))
                dialog.show()
                //code for asynchronous work.
                coroutineScope.launch {
                    // Runs on the IO pool, so the recursive cache deletion does not block the UI
                    // thread.
                    this@HomeActivity.applicationContext?.let { deleteCache(it) }
                    if (firebaseAuth.currentUser == null) {
                        displaySignIn()
                    } else {
                        oneTapClient.signOut()
                        firebaseAuth.signOut()
                        //code for UI update.
                        withContext(Dispatchers.Main) {
                            try {
                                binding.txtNameNew.text = "TripuraDarpan"
                                binding.txtEmailNew.text = getString(R.string.daily_newspaper)
                                Picasso.get().load(R.drawable.unknown)
                                    .into(binding.circularImageViewNew)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    //when asynchronous fun is completed this part will be executed
                    withContext(Dispatchers.Main) {
                        // Reached by both branches once the background part finishes. If onDestroy
                        // cancelled the scope first, this block does not run and the dialog is not
                        // dismissed here.
                        updateLogOutMenu()
                        dialog.dismiss()
                        Toast.makeText(
                            this@HomeActivity,
                            getString(R.string.reset_message_done),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                }
                true
            }
            else -> NavigationUI.onNavDestinationSelected(item, navController)
                    || super.onOptionsItemSelected(item)
        }
    }
}
