/*
 * Turns taps on a RecyclerView's child views into item clicks. The constructor puts two shared
 * View listeners on each child already shown and on each child attached later. When a child is
 * clicked, those listeners look up its view holder and pass its position to the item listener set
 * at that moment. Item listeners can therefore be set, replaced or cleared at any time, and the
 * setters return the instance so calls chain.
 */
package no.quarivik.ebok.customGuiComponents

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Item click and long-click listeners for a RecyclerView: each child view gets click handlers
 * that report the clicked item's adapter position (RecyclerView.NO_POSITION, -1, while the
 * adapter is changing). addTo gives the same instance again for the same RecyclerView.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    fun interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    fun interface OnItemLongClickListener {
        fun onItemLongClicked(recyclerView: RecyclerView, position: Int, v: View): Boolean
    }

    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    private val onClickListener = View.OnClickListener { v ->
        onItemClickListener?.onItemClicked(recyclerView, recyclerView.getChildViewHolder(v).adapterPosition, v)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        onItemLongClickListener?.onItemLongClicked(recyclerView, recyclerView.getChildViewHolder(v).adapterPosition, v) ?: false
    }

    init {
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = listenTo(view)
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // Children attached before this instance existed get no attach callback, so they are
        // hooked here.
        for (i in 0 until recyclerView.childCount) listenTo(recyclerView.getChildAt(i))
    }

    private fun listenTo(view: View) {
        view.setOnClickListener(onClickListener)
        view.setOnLongClickListener(onLongClickListener)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?): ItemClickSupport {
        onItemClickListener = listener
        return this
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?): ItemClickSupport {
        onItemLongClickListener = listener
        return this
    }

    companion object {
        /**
         * Both keys and values are weak, so the map keeps neither the RecyclerView nor its
         * instance alive.
         */
        private val attached = WeakHashMap<RecyclerView, WeakReference<ItemClickSupport>>()

        @JvmStatic
        fun addTo(view: RecyclerView): ItemClickSupport =
            attached[view]?.get() ?: ItemClickSupport(view).also { attached[view] = WeakReference(it) }
    }
}
