/*
 * Shows a dialog that lists the device's launcher activities and reports the package of the tapped
 * one to the host. onAttach binds the host as listener. onCreateDialog inflates the layout,
 * attaches an empty adapter to the list and starts a background query. The query's sorted result
 * fills that adapter and swaps the progress bar for the list, so setupListView must run before
 * loadApplications. A tap calls the listener and dismisses the dialog, and destroying the view
 * cancels a load still in flight.
 */
package net.zenritra.barcode.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment

import java.util.ArrayList
import java.util.Collections

import net.zenritra.barcode.R

class SelectApplicationDialogFragment : DialogFragment() {

    /**
     * Created in setupListView and filled only by the load task's onPostExecute; the click handler
     * reads rows back from it by position.
     */
    private var adapter: ResolveInfoAdapter? = null

    private var listener: OnApplicationSelectedListener? = null

    /**
     * Kept so onDestroyView can cancel a query that has not finished yet.
     */
    private var loadApplicationTask: AsyncTask<Void, Void, Collection<ResolveInfo>>? = null

    interface OnApplicationSelectedListener {
        fun onApplicationSelected(packageName: String?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context must implement the callback interface; any other host fails at attach
        // time with IllegalStateException, before the dialog is built.
        if (context is OnApplicationSelectedListener) {
            listener = context
        } else {
            throw IllegalStateException("context must implement OnApplicationSelectedListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late result is
        // not written into views that are being torn down.
        loadApplicationTask?.cancel(true)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        // Inflated with no parent because AlertDialog supplies the container through setView.
        val view = inflater.inflate(R.layout.fragment_select_application, null, false)
        setupListView(view)
        loadApplications(view)

        return AlertDialog.Builder(requireContext(), R.style.Theme_BarcodeReader_Dialog)
                .setTitle(R.string.qr_code_create_from_application_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    private fun setupListView(view: View?) {
        val themeWrapper = ContextThemeWrapper(context, R.style.Theme_BarcodeReader_Dialog)
        adapter = ResolveInfoAdapter(themeWrapper)

        view?.findViewById<ListView>(R.id.list_view)?.adapter = adapter
        // An app with several launcher activities fills several rows, and each of them reports the
        // same package name.
        view?.findViewById<ListView>(R.id.list_view)?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val packageName = adapter?.getItem(position)?.activityInfo?.packageName
            listener?.onApplicationSelected(packageName)
            dismiss()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadApplications(view: View?) {
        loadApplicationTask = object : AsyncTask<Void, Void, Collection<ResolveInfo>>() {
            override fun doInBackground(vararg params: Void?): Collection<ResolveInfo>? {
                val pm = requireContext().packageManager
                // ACTION_MAIN with CATEGORY_LAUNCHER matches the entry activities that launchers
                // list.
                val intent = Intent(Intent.ACTION_MAIN, null)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)

                return pm.queryIntentActivities(intent, 0)?.apply {
                    // Sorting by loaded label gives display-name order, and addAll later appends
                    // the rows in that order.
                    Collections.sort(this, ResolveInfo.DisplayNameComparator(pm))
                }
            }

            override fun onPostExecute(result: Collection<ResolveInfo>) {
                adapter?.addAll(result)
                // The list stays hidden behind the progress bar until the sorted result is in the
                // adapter.
                view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                view?.findViewById<ListView>(R.id.list_view)?.visibility = View.VISIBLE
            }

        }.execute()
    }

    class ResolveInfoAdapter(context: Context) : ArrayAdapter<ResolveInfo>(
            context, R.layout.list_item_application, ArrayList()) {
        /**
         * Icons and labels are loaded through this package manager on the main thread each time a
         * row is bound.
         */
        private val packageManager: PackageManager = context.packageManager
        private val inflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row has all three fields rebound, so nothing from the previous
            // application remains.
            val view = convertView ?: inflater.inflate(R.layout.list_item_application, parent, false)
            val activity = getItem(position)!!

            view?.findViewById<ImageView>(R.id.icon)?.setImageDrawable(activity.loadIcon(packageManager))
            view?.findViewById<TextView>(R.id.application_name)?.text = activity.loadLabel(packageManager)
            view?.findViewById<TextView>(R.id.package_name)?.text = activity.activityInfo.packageName

            return view
        }

    }
}
