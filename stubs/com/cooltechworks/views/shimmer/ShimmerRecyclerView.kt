/*
 * Small replacement for ShimmerRecyclerView (not served here): a RecyclerView that shows shimmering
 * placeholder rows, from the start and after showShimmerAdapter(), until hideShimmerAdapter() puts
 * the real adapter in their place. The shimmer itself is the served io.supercharge ShimmerLayout.
 */
package com.cooltechworks.views.shimmer

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import io.supercharge.shimmerlayout.ShimmerLayout

class ShimmerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    private var actualAdapter: RecyclerView.Adapter<*>? = null
    private var shimmering = false

    init {
        showShimmerAdapter()
    }

    fun showShimmerAdapter() {
        shimmering = true
        super.setAdapter(PlaceholderAdapter())
    }

    fun hideShimmerAdapter() {
        shimmering = false
        super.setAdapter(actualAdapter)
    }

    /** While the placeholders show, the adapter waits for hideShimmerAdapter(). */
    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        actualAdapter = adapter
        if (!shimmering) super.setAdapter(adapter)
    }

    private class PlaceholderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = 5

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val density = parent.resources.displayMetrics.density
            val margin = (8 * density).toInt()
            val block = View(parent.context)
            block.setBackgroundColor(Color.LTGRAY)
            val shimmer = ShimmerLayout(parent.context)
            shimmer.addView(block, ViewGroup.MarginLayoutParams((96 * density).toInt(), (72 * density).toInt())
                .apply { setMargins(margin, margin, margin, margin) })
            shimmer.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(shimmer) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ShimmerLayout).startShimmerAnimation()
        }
    }
}
