/*
 * Shows one photo from a URL with a progress bar while Picasso loads it. On failure the app logo
 * replaces the photo. Tapping the photo opens the zoomable full-screen viewer for the same URL.
 * The URL is read again from the arguments each time the view is created, so a recreated fragment
 * shows the same photo.
 */
package pl.zenbetra.wlodawa.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import pl.zenbetra.wlodawa.R

/**
 * Instances come from newInstance, which keeps url in the arguments for the view to read, also
 * when the system recreates the fragment.
 */
class GalleryFragment : Fragment() {
    lateinit var ivPhoto: ImageView
    lateinit var progressBar: ProgressBar

    lateinit var url: String

    companion object {
        /**
         * The same key is used for writing in newInstance and for reading in onCreateView.
         */
        private const val ARG_URL = "url"
        fun newInstance(url: String): GalleryFragment {
            val galleryFragment = GalleryFragment()
            galleryFragment.arguments = Bundle().apply { putString(ARG_URL, url) }
            return galleryFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        // The !! throws if the fragment was built without newInstance, because the argument is
        // then absent.
        url = requireArguments().getString(ARG_URL)!!

        ivPhoto = view.findViewById(R.id.ivPhoto)
        progressBar = view.findViewById(R.id.progressBar)

        // The progress bar is hidden in both outcomes. Only the error path swaps in the logo and
        // prints the exception.
        Picasso.get().load(url).into(ivPhoto, object: Callback {
            override fun onSuccess() {
                progressBar.visibility = View.GONE
            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()
                progressBar.visibility = View.GONE
                ivPhoto.setImageResource(R.drawable.ic_logo)
            }
        })

        ivPhoto.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Requires the fragment to be attached, because context!! throws otherwise.
                startActivity(ZoomableImageActivity.intent(context!!, url))
            }
        })

        return view
    }
}
