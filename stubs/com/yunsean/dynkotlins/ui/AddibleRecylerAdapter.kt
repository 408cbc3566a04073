// Replacement for the author's Kotlin helper library com.yunsean.dynkotlins: a RecyclerView adapter whose rows end with an "add" cell.
package com.yunsean.dynkotlins.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Rows of layoutResId for the (live) list, filled in by bind; after setupAddible, a last cell that calls its action when clicked. */
class AddibleRecylerAdapter<T>(private val layoutResId: Int, private val items: MutableList<T>,
                               private val bind: (view: View, position: Int, item: T, holder: RecyclerView.ViewHolder) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var addLayoutResId = 0
    private var onAdd: (() -> Unit)? = null

    fun setupAddible(addLayoutResId: Int, onAdd: () -> Unit): AddibleRecylerAdapter<T> {
        this.addLayoutResId = addLayoutResId
        this.onAdd = onAdd
        return this
    }

    override fun getItemCount(): Int = items.size + if (onAdd != null) 1 else 0

    override fun getItemViewType(position: Int): Int = if (position < items.size) ITEM else ADD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(if (viewType == ITEM) layoutResId else addLayoutResId, parent, false)
        if (viewType == ADD) view.setOnClickListener { onAdd?.invoke() }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < items.size) bind(holder.itemView, position, items[position], holder)
    }

    private companion object {
        const val ITEM = 0
        const val ADD = 1
    }
}
