/*
 * Supplies ViewPager2 pages for the splash carousel: one full-screen, centre-cropped ImageView per
 * SplashImage. Binding clears the old picture, stamps the view's tag with the image source, and
 * wires an optional tap that opens click_url. It then loads the bitmap in the activity's
 * lifecycleScope on the IO dispatcher. When a load finishes late, the tag stamp tells it whether
 * the recycled view still shows the page it was started for.
 */
package com.ellavex.shell.splash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ellavex.shell.config.SplashImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 启动页轮播的页面：每张图一页，铺满全屏。
 */
class SplashAdapter(
    private val activity: AppCompatActivity,
    private val images: List<SplashImage>,
) : RecyclerView.Adapter<SplashAdapter.PageHolder>() {

    class PageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val imageView = ImageView(parent.context).apply {
            // ViewPager2 requires pages that fill it.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return PageHolder(imageView)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val image = images[position]
        val view = holder.imageView
        // Drops the picture of whatever page this recycled holder showed before, so the old image
        // does not appear while the new one loads.
        view.setImageDrawable(null)
        // Compared when the load finishes, since a holder can be rebound while its download is
        // still running.
        view.tag = image.source
        val clickUrl = image.clickUrl
        if (clickUrl == null) {
            // A recycled view may still carry the previous page's listener and clickability. Both
            // are reset, so a tap on a page without click_url does nothing.
            view.setOnClickListener(null)
            view.isClickable = false
        } else {
            view.setOnClickListener {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
                } catch (_: ActivityNotFoundException) {
                }
            }
        }
        // assets://name is read from the app's assets; anything else is downloaded. Both are
        // decoded off the main thread; a failure leaves the page blank.
        activity.lifecycleScope.launch {
            // Runs off the main thread because both opening the stream and decoding it can block.
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val stream = if (image.source.startsWith("assets://")) {
                        activity.assets.open(image.source.removePrefix("assets://"))
                    } else {
                        URL(image.source).openStream()
                    }
                    stream.use { BitmapFactory.decodeStream(it) }
                } catch (_: Exception) {
                    // A missing asset, a malformed URL and a network error all end here.
                    // decodeStream returning null for undecodable data has the same effect.
                    null
                }
            }
            // The holder may have been rebound to another page meanwhile.
            if (bitmap != null && view.tag == image.source) view.setImageBitmap(bitmap)
        }
    }
}
