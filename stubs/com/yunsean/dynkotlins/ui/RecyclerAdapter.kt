// Replacement for the author's Kotlin helper library com.yunsean.dynkotlins: a RecyclerView adapter that inflates one layout per row and binds it with a lambda.
package com.yunsean.dynkotlins.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Rows of layoutResId, one for each item of the (live) list, filled in by bind. */
class RecyclerAdapter<T>(private val layoutResId: Int, private val items: List<T>,
                         private val bind: (itemView: View, position: Int, item: T) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, position, items[position])
}
