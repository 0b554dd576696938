/*
 * Shows a paged grid of PhotoItems from a PhotoProvider picked by FRAGMENT_PROVIDER: EbookClient
 * for ebooks, otherwise the inner WordpressPhotos, which reads a site's post pages. request
 * records the page and asks the provider, which answers through completed or failed, the
 * PhotosCallback methods of this fragment. completed replaces the items on page 1 and appends them
 * on later pages. The InfiniteRecyclerViewAdapter calls onMoreRequested when more rows are wanted,
 * and the next page is asked only if no request is running and the last answer allowed more. For
 * ebooks a menu swaps the provider for a category one and starts again from page 1.
 */
package com.talderix.hijrahapp.providers.photos.ui

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import com.talderix.hijrahapp.Config
import com.talderix.hijrahapp.HolderActivity
import com.talderix.hijrahapp.MainActivity
import com.talderix.hijrahapp.R
import com.talderix.hijrahapp.attachmentviewer.model.MediaAttachment
import com.talderix.hijrahapp.attachmentviewer.ui.AttachmentActivity
import com.talderix.hijrahapp.providers.photos.PhotoItem
import com.talderix.hijrahapp.providers.photos.api.EbookCategoryClient
import com.talderix.hijrahapp.providers.photos.api.EbookClient
import com.talderix.hijrahapp.providers.photos.api.PhotoProvider
import com.talderix.hijrahapp.providers.photos.api.PhotosCallback
import com.talderix.hijrahapp.providers.wordpress.WordpressListAdapter
import com.talderix.hijrahapp.providers.wordpress.api.providers.JsonApiProvider
import com.talderix.hijrahapp.util.Helper
import com.talderix.hijrahapp.util.InfiniteRecyclerViewAdapter
import java.util.concurrent.Executors

/**
 * A grid of items by provider:
 * - "ebook": the ebooks, filtered by a category of Config.EBOOK_CATEGORY chosen in the menu; a
 *   tap reads or downloads the file.
 * - "wallpaper", "wordpress_images": the images in the posts of the site FRAGMENT_DATA[0]
 *   (category FRAGMENT_DATA[1], if any); a tap shows the image, a long press downloads it.
 * - "shorts": the YouTube shorts tagged on the posts of the site and category; a tap opens them
 *   in the shorts player.
 */
class PhotosFragment : Fragment(), PhotosCallback, InfiniteRecyclerViewAdapter.LoadMoreListener {

    /**
     * Shared by completed, which fills it, and the adapter, which binds from it.
     */
    private val items = ArrayList<PhotoItem>()
    private lateinit var provider: String
    private lateinit var data: Array<String>
    private lateinit var photoProvider: PhotoProvider
    private lateinit var adapter: PhotosAdapter
    /**
     * The page last requested; completed reads it to choose between replacing and appending, so
     * request sets it before asking the provider.
     */
    private var page = 1
    /**
     * Taken from the last completed answer; it stays false until the first page arrives, so no
     * paging happens before that.
     */
    private var canLoadMore = false
    /**
     * True from request until completed or failed; it keeps scrolling and refreshing from starting
     * a second request while one runs.
     */
    private var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_list_refresh, container, false)
        // A missing provider gives "", which selects WordpressPhotos without shorts.
        provider = arguments?.getString(MainActivity.FRAGMENT_PROVIDER) ?: ""
        // Missing data becomes [""], so data[0] always exists; an empty second value counts as no
        // category.
        data = arguments?.getStringArray(MainActivity.FRAGMENT_DATA) ?: arrayOf("")
        photoProvider = if (provider == "ebook") EbookClient(this)
        else WordpressPhotos(data[0], data.getOrNull(1)?.ifEmpty { null }, provider == "shorts")

        val list = root.findViewById<RecyclerView>(R.id.list)
        // Shorts use three columns, every other provider two.
        list.layoutManager = StaggeredGridLayoutManager(if (provider == "shorts") 3 else 2, StaggeredGridLayoutManager.VERTICAL)
        adapter = PhotosAdapter()
        list.adapter = adapter
        val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A pull during a running request does nothing except hide the spinner.
        swipe.setOnRefreshListener {
            if (!isLoading) request(1)
            swipe.isRefreshing = false
        }
        request(1)
        return root
    }

    /**
     * Only the ebook grid gets the category menu.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (provider != "ebook") return
        // The menu item id is the index in this list, e.g. "A,B,C" gives ids 0, 1 and 2, and
        // onMenuItemSelected maps the id back to its name.
        val categories = Config.EBOOK_CATEGORY.split(",")
        // Bound to the view lifecycle, the items show only while the fragment is resumed and are
        // removed when its view is destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                categories.forEachIndexed { i, category -> menu.add(Menu.NONE, i, i, category) }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Ids outside this list return false, so other menu handlers can take them.
                val category = categories.getOrNull(menuItem.itemId) ?: return false
                // The first category ("Semua") holds every ebook.
                photoProvider = if (menuItem.itemId == 0) EbookClient(this@PhotosFragment)
                else EbookCategoryClient(this@PhotosFragment, category)
                // Starting from page 1 makes completed clear the previous category's items.
                request(1)
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * page and isLoading are set before the provider is asked, because its answer relies on both.
     */
    private fun request(page: Int) {
        this.page = page
        isLoading = true
        photoProvider.requestPhotos(page)
    }

    /**
     * Example: an answer for page 1 clears the grid and shows its photos; an answer for page 2
     * adds its photos after them.
     */
    override fun completed(photos: ArrayList<PhotoItem>, canLoadMore: Boolean) {
        isLoading = false
        this.canLoadMore = canLoadMore
        if (page == 1) items.clear()
        items.addAll(photos)
        adapter.notifyDataSetChanged()
    }

    /**
     * Resetting isLoading lets a refresh or a scroll try again; the notice is shown only while
     * attached.
     */
    override fun failed() {
        isLoading = false
        if (isAdded) Helper.noConnection(requireActivity())
    }

    override fun onMoreRequested() {
        if (!isLoading && canLoadMore) request(page + 1)
    }

    /**
     * Chooses the action by tipe; items of any type other than ebook and shorts open as an image.
     */
    private fun open(item: PhotoItem, position: Int) {
        when (item.tipe) {
            // The dialog's first choice reads the file in a web view and the second downloads it.
            TYPE_EBOOK -> AlertDialog.Builder(requireActivity())
                .setTitle(item.caption)
                .setItems(arrayOf(getString(R.string.ebook_read), getString(R.string.ebook_download))) { _, which ->
                    if (which == 0) HolderActivity.startWebViewActivity(requireContext(), item.url, true, false, null)
                    else Helper.download(requireActivity(), item.url)
                }.show()
            // Passes the short's id, its grid position and its caption, so the player can start
            // from the tapped short.
            TYPE_SHORTS -> Helper.getShortsData(requireActivity(), true, item.id, 3, position, item.caption)
            else -> AttachmentActivity.startActivity(requireActivity(), MediaAttachment.withImage(item.url))
        }
    }

    /**
     * Pages of a WordPress site's posts: their images, or with shorts their YouTube tags.
     */
    private inner class WordpressPhotos(site: String, category: String?, private val shorts: Boolean) : PhotoProvider {
        /**
         * Built once; requestPhotos adds the page number to the end of it, e.g. page 2 appends
         * "2".
         */
        private val url = if (category == null) JsonApiProvider.getRecentPosts(site) else JsonApiProvider.getCategoryPosts(site, category)

        override fun requestPhotos(page: Int) {
            val handler = Handler(Looper.getMainLooper())
            Executors.newSingleThreadExecutor().execute {
                // A null answer from the fetch leads to failed on the main thread.
                val answer = Helper.getJSONObjectFromUrl(url + page)
                val photos = ArrayList<PhotoItem>()
                // Without shorts every image found in each post is added; with shorts a post
                // without a tag is skipped.
                answer?.let { JsonApiProvider.parsePosts(it) }?.forEach { post ->
                    if (!shorts) {
                        photos.addAll(Helper.extractImagesFromPost(post))
                    } else if (post.tag != null) {
                        val id = post.tag.trim().replace("https://youtu.be/", "")
                        photos.add(PhotoItem(id, post.url, "https://youtu.be/$id", post.title,
                            Config.ytthumbnailf + id + Config.ytthumbnaile, null, post.date, TYPE_SHORTS))
                    }
                }
                handler.post {
                    if (!isAdded) return@post
                    // More pages are allowed while this page is below the answer's page count,
                    // e.g. page 3 of 3 stops paging.
                    if (answer == null) failed() else completed(photos, page < JsonApiProvider.getPageCount(answer))
                }
            }
        }
    }

    private inner class PhotosAdapter : InfiniteRecyclerViewAdapter(requireContext(), this@PhotosFragment) {
        override fun getCount(): Int = items.size

        /**
         * Every cell uses the same layout, so there is only one view type.
         */
        override fun getViewType(position: Int): Int = 0

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)) {}

        override fun doBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val image = holder.itemView.findViewById<ImageView>(R.id.photo_image)
            // The thumbnail is used when there is one, else the full URL.
            Picasso.get().load(item.thumbUrl ?: item.url).placeholder(R.drawable.placeholder).into(image)
            val caption = holder.itemView.findViewById<TextView>(R.id.photo_caption)
            // Images and empty captions hide the caption; it is set on every bind because cells
            // are recycled.
            caption.visibility = if (item.tipe == TYPE_IMAGE || item.caption.isEmpty()) View.GONE else View.VISIBLE
            caption.text = WordpressListAdapter.displayTitle(item.caption)
            holder.itemView.setOnClickListener { open(item, position) }
            // Only images download on a long press and consume it; for other types it returns
            // false, so the press is not consumed.
            holder.itemView.setOnLongClickListener {
                if (item.tipe == TYPE_IMAGE) Helper.download(requireActivity(), item.url)
                item.tipe == TYPE_IMAGE
            }
        }
    }

    companion object {
        /** PhotoItem.tipe: an ebook file (EbookClient's default), an image (Helper.extractImagesFromPost), a short. */
        private const val TYPE_EBOOK = 0
        private const val TYPE_IMAGE = 1
        private const val TYPE_SHORTS = 2
    }
}
