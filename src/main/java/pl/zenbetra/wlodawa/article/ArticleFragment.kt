/*
 * Builds the article screen and returns its view at once. A coroutine on the main thread then
 * fetches the stored article for key and fills in the title and the HTML content.
 */
package pl.zenbetra.wlodawa.article

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.R

/**
 * Shows the article that the last sync stored under key. Instances come from newInstance.
 */
class ArticleFragment private constructor() : Fragment() {

    /**
     * newInstance sets it; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var key: ArticlesProvider.Keys

    companion object {
        fun newInstance(key: ArticlesProvider.Keys): ArticleFragment {
            val articleFragment = ArticleFragment()
            articleFragment.key = key
            return articleFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_article, container, false)
        GlobalScope.launch(Dispatchers.Main) {
            // A missing article leaves the title empty and turns the content into an empty string,
            // so both views end up blank.
            val article = ArticlesProvider.getArticle(view.context, key)
            view.findViewById<TextView>(R.id.tvTitle).text = article?.title
            // API 24+ takes a mode flag and older versions only have the single-argument overload.
            view.findViewById<TextView>(R.id.tvContent).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(article?.content ?: "", Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(article?.content ?: "")
            }
        }
        return view
    }
}
