/*
 * Shows one receipt's text in a zoomable view and lets the user share it as an image. The creation
 * arguments supply the text, two date strings and a refuel flag. The flag decides how the host's
 * drawer, menu and back controls are set, and where the back key leads. On share, the text view is
 * drawn to a bitmap and written as a JPEG in the cache's images folder. That file is exposed
 * through a FileProvider URI and offered in a chooser listing each matching app plus the app's own
 * save-to-gallery entry.
 */
package com.zenvoto.mobile_terminal.activities.fragments.receipt_history

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.zenvoto.mobile_terminal.activities.SaveToGalleryActivity
import com.zenvoto.mobile_terminal.activities.fragments.stations.StationsTabsFragment
import com.zenvoto.mobile_terminal.activities.DrawerLocker
import com.zenvoto.mobile_terminal.activities.NavigationActivity
import com.mtbwahr.mtbtankapp.R
import com.otaliastudios.zoom.ZoomLayout

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

/**
 * The host activity must implement DrawerLocker, and must also be a NavigationActivity for the
 * back path from refuelling, since both are cast without checks.
 */
class ReceiptDetailsFragment : Fragment() {
    private var receiptStartDate: String? = null
    private var receiptEndDate: String? = null
    private var receiptText: String? = null
    /**
     * Set in onCreateView, where getBoolean gives false for an absent key, so the later non-null
     * assertions hold.
     */
    private var comesFromRefuel: Boolean? = false
    /**
     * Maps a view ID to its found view; entries are valid only for the current view hierarchy.
     */
    private var viewCache = HashMap<Int, View?>()

    /**
     * Returns null when the fragment is detached. Builds one explicit send intent per app that
     * accepts the JPEG, each with that app's label and icon. These go to the chooser as initial
     * intents, with the gallery entry first.
     */
    private fun createShareIntent(context: Context, uri: Uri, fileName: String): Intent? {
        val mActivity = activity ?: return null
        val packageManager = context.packageManager
        val shareIntent = Intent(Intent.ACTION_SEND)
        // Lets the receiving app open the FileProvider URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.setDataAndType(uri, mActivity.getContentResolver().getType(uri))
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_receipt_subject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_receipt_body))
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.type = "image/jpeg"
        val resInfoList = packageManager.queryIntentActivities(shareIntent, 0)
        val intentsList = ArrayList<LabeledIntent>()
        for (resInfo in resInfoList) {
            val packageName = resInfo.activityInfo.packageName
            val intent = Intent()
            intent.component = ComponentName(packageName, resInfo.activityInfo.name)
            intent.setPackage(packageName)
            intent.action = Intent.ACTION_SEND
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, mActivity.getContentResolver().getType(uri))
            intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_receipt_subject))
            intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.share_receipt_body))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/jpeg"
            val label = resInfo.loadLabel(packageManager)
            intentsList.add(LabeledIntent(intent,packageName,label,resInfo.iconResource))
        }
        // The own "save to gallery" option is shown first in the chooser
        val saveToGallery = getSaveToGalleryIntent(context, fileName)
        intentsList.add(0, saveToGallery)
        val chooserIntent = Intent.createChooser(shareIntent, resources.getString(R.string.share_receipt_body))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsList.toTypedArray())
        return chooserIntent
    }
    private fun getSaveToGalleryIntent(context: Context, fileName: String): LabeledIntent {
        val intent = Intent(context, SaveToGalleryActivity::class.java)
        // The image is read from the cached file of that name, so no large extra crosses to the
        // chooser.
        intent.putExtra("receipt_file_name", fileName)
        val saveToGallery = LabeledIntent(
            intent, "com.mtbwahr.mtbtankapp",
            resources.getString(R.string.save_to_gallery_text), R.drawable.ic_download
        )
        return saveToGallery
    }


    /**
     * Returns false if the fragment is detached, writing fails or no share intent can be made; it
     * returns true only after the chooser has been started.
     */
    private fun saveBitmapAndShare(bitmap: Bitmap): Boolean {
        val mActivity = activity ?: return false
        val fileName = getShareFileName()
        try {
            val path = File(mActivity.cacheDir, "images")
            path.mkdirs()
            // The file name from getShareFileName starts with a slash, so this joins to
            // images/<name>.jpg. The URI below is built for that same file.
            val filenamePath = "$path$fileName"
            val stream = FileOutputStream(filenamePath)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            return false
        }
        val uri = FileProvider.getUriForFile(
            mActivity, "com.mtbwahr.mtbtankapp.fileprovider",
            File(File(mActivity.cacheDir, "images"), fileName)
            )
        val ctx = context
        if (uri != null && ctx != null) {
            // createShareIntent already gives the chooser.
            val intent = createShareIntent(ctx, uri, fileName) ?: return false
            startActivity(intent)
            return true
        }
        return false
    }

    /**
     * Prefers the end date, then the start date; an empty string counts as absent. With neither,
     * it uses epoch seconds, e.g. 1,234,567 ms gives "/1234.jpg". Sharing the same receipt again
     * reuses its name and overwrites the cached file.
     */
    private fun getShareFileName(): String {
        var dateTime = (System.currentTimeMillis() / 1000).toString()
        if (receiptEndDate != null && receiptEndDate != "") dateTime = receiptEndDate!!
        else if(receiptStartDate != null && receiptStartDate != "") dateTime = receiptStartDate!!
        return "/$dateTime.jpg"
    }

    private fun setupShareButton() {
        val imageButton = findViewCached(R.id.share_receipt) as ImageButton
        imageButton.setOnClickListener{
            val textView = findViewCached(R.id.detailed_receipt_text) as TextView
            // Gives a bitmap of the text view as currently laid out. A null result leads to the
            // same toast as a failed save.
            textView.buildDrawingCache()
            val bitmap = textView.drawingCache
            if (bitmap == null || !saveBitmapAndShare(bitmap)) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.share_receipt_not_possible),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if the fragment was created without arguments.
        receiptStartDate = requireArguments().getString("receiptStartDate")
        receiptEndDate = requireArguments().getString("receiptEndDate")
        receiptText = requireArguments().getString("receipt")
        comesFromRefuel = requireArguments().getBoolean("comesFromRefuel")

        // From the refuel flow the menu and back button are hidden; otherwise both are shown.
        // Navigation item 1 is checked either way.
        if (comesFromRefuel!!) {
            (activity as DrawerLocker).setMenuButtonState(false, false)
            (activity as DrawerLocker).setNavigationItemChecked(1, true)
            (activity as DrawerLocker).setBackButtonVisibility(View.GONE)
        }
        else {
            (activity as DrawerLocker).setBackButtonVisibility(View.VISIBLE)
            (activity as DrawerLocker).setMenuButtonState(true, true)
            (activity as DrawerLocker).setNavigationItemChecked(1, true)
        }
        return inflater.inflate(R.layout.receipt_details_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val textView = findViewCached(R.id.detailed_receipt_text) as TextView
        textView.text = receiptText
        // Handler() binds to this thread's looper; the zoom to 0.9 runs once, 100 ms later.
        val handler = Handler()
        handler.postDelayed({ (findViewCached(R.id.zoom_layout) as ZoomLayout).zoomTo(0.9f, true) }, 100)
        setupShareButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.title = getString(R.string.receipt_history_activity_title)
        // Cached views belong to the destroyed hierarchy, so clearing keeps a recreated view from
        // getting stale ones.
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        if (activity != null) (activity as DrawerLocker).setToolbarTitle(getString(R.string.receipt_activity_title))
        view?.let {
            // The view must be focusable and focused for its key listener to receive the back key.
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

                    // Back opens the stations tabs when this screen came from refuelling, and
                    // otherwise pops the back stack. Returning true consumes the key, so the
                    // default back handling does not run.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        (activity as DrawerLocker).restoreDrawer()
                        if (comesFromRefuel!!) (activity as NavigationActivity).showFragment(StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT")
                        else if (fragmentManager != null) fragmentManager!!.popBackStack()

                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * Looks up a view once and reuses the result. While the fragment has no view it returns null
     * and caches nothing. An ID that is not found is stored as null, so it is searched again on
     * the next call.
     */
    fun findViewCached(viewId: Int): View? {
        var view: View? = viewCache[viewId]
        if (view == null) {
            view = this.view ?: return null
            view = view.findViewById(viewId)
            viewCache[viewId] = view
        }
        return view
    }



    private fun clearViewCache() {
        viewCache.clear()
    }

    companion object
}
