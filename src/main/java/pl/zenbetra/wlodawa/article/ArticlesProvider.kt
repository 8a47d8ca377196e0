/*
 * Downloads articles through a JSON-RPC POST and caches the ones with known ids in Prefs, each
 * under its Keys value. getArticle reads them back, so it returns only what an earlier download
 * stored, or null.
 */
package pl.zenbetra.wlodawa.article

import android.content.Context

import java.util.Locale

import pl.zenbetra.wlodawa.rest.Http
import pl.zenbetra.wlodawa.rest.Parameter
import pl.zenbetra.wlodawa.tools.Prefs

object ArticlesProvider {

    class ThreestepParamsModel(val lang: String = "pl") {
        val sCompanyCode = "skw"
    }

    enum class Keys(val value: String) {
        ARTICLE_ABOUT_GHETTO("article_about_ghetto"),
        ARTICLE_ABOUT_PROJECT("article_about_project"),
        ARTICLE_CONTACT("article_contact")
    }

    suspend fun getArticle(context: Context, key: Keys): Article? {
        return Prefs.get<Article>(context, Article::class.java, key.value)
    }

    suspend fun downloadAndSaveArticles(context: Context): Boolean {
        var lang = Prefs.get<String>(context, String::class.java, "lang") ?: Locale.getDefault().language
        // Uses the stored "lang" pref, or the device language if there is none. Anything except pl
        // or en becomes en, so "de" turns into "en".
        if (lang != "pl" && lang != "en") {
            lang = "en"
        }

        val result = Http.RequestBuilder("http://api.example/guides")
                .method(Http.Method.POST)
                .contentType(Http.ContentType.RAW_JSON)
                .params(
                        Parameter("id", 1),
                        Parameter("method", "getArticles"),
                        Parameter("jsonrpc", "2.0"),
                        Parameter("params", ThreestepParamsModel(lang)))
                .send()

        val model = result.getCastedResponse(ArticlesResponseModel::class.java)
        // A failed or unparsable response yields an empty array, so nothing is stored.
        val articles = model?.result?.data?.articles ?: emptyArray()

        for (article in articles) {
            // Only ids 1, 44 and 45 are cached. Other ids are skipped, and a repeated id
            // overwrites the earlier copy.
            when (article.id) {
                1 -> Prefs.put(context, article, Keys.ARTICLE_ABOUT_GHETTO.value)
                44 -> Prefs.put(context, article, Keys.ARTICLE_CONTACT.value)
                45 -> Prefs.put(context, article, Keys.ARTICLE_ABOUT_PROJECT.value)
            }
        }
        // Reports only whether the request succeeded, so it can be true even when no article was
        // saved.
        return result.isSuccess
    }
}
