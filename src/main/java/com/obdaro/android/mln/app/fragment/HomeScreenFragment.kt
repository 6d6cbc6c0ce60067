package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.newscycle.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter

/** The home screen's stream in two columns: tiles take one, every other cell spans both. */
class HomeScreenFragment : Fragment() {

    interface HomeScreenHost {
        fun getPresenter(): HomeScreenPresenter
    }

    private var shown: HomeScreenPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            RecyclerView(inflater.context).apply {
                layoutManager = StaggeredGridLayoutManager(COLUMNS, StaggeredGridLayoutManager.VERTICAL)
            }

    /**
     * A presenter is compared by identity, so the same one on later resumes keeps the adapter and
     * scroll position.
     */
    override fun onResume() {
        super.onResume()
        // A new session brings a new presenter, whose stream replaces the one shown.
        val presenter = (requireActivity() as HomeScreenHost).getPresenter()
        if (presenter !== shown) {
            // The old stream is released before the new adapter replaces it.
            release()
            shown = presenter
            (requireView() as RecyclerView).adapter = StreamAdapter(presenter.extensions).apply { setData(presenter.streamData) }
        }
    }

    override fun onDestroyView() {
        // Released while the view still exists; clearing shown lets a new view get an adapter on
        // the next resume.
        release()
        shown = null
        super.onDestroyView()
    }

    /** Detaches the stream's presenters and cancels their work. */
    private fun release() {
        ((view as RecyclerView?)?.adapter as StreamAdapter?)?.setData(emptyList())
    }

    companion object {
        private const val COLUMNS = 2
    }
}
