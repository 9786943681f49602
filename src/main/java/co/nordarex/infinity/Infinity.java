/*
 * Holds the server endpoint and the request URLs built from it as constants, and the private
 * constructor keeps the class from being instantiated. Each URL is ENDPOINT followed by a path, so
 * changing ENDPOINT moves all requests at once. The update tasks read the count URLs first and
 * fetch the matching list URLs only when a count differs from the stored one.
 */
package co.nordarex.infinity;

public class Infinity {

    private Infinity() {
    }

    public static final String ENDPOINT = "http://data.studysite.example";

    public static final String URL_VIEW = ENDPOINT + "/view.php";
    public static final String URL_SEARCH = ENDPOINT + "/search.php";
    public static final String URL_NEW = ENDPOINT + "/new.php";
    public static final String URL_POPULAR = ENDPOINT + "/popular.php";
    public static final String URL_CATEGORIES = ENDPOINT + "/categories/";
    public static final String URL_CATEGORY_COUNT = ENDPOINT + "/categories/count/";
    public static final String URL_SUBCATEGORY_COUNT = ENDPOINT + "/subcategories/count/";
    public static final String URL_LANGUAGES = ENDPOINT + "/languages/";
    public static final String URL_LANGUAGE_COUNT = ENDPOINT + "/languages/count/";
    public static final String URL_DIALECTS = ENDPOINT + "/dialects/";
    public static final String URL_DIALECT_COUNT = ENDPOINT + "/dialects/count/";
    public static final String URL_ADD_PHRASE = ENDPOINT + "/add/phrase.php";
    public static final String URL_ADD_TRANSLATION = ENDPOINT + "/add/translation.php";
    public static final String URL_FLAG_TRANSLATION = ENDPOINT + "/flag/translation.php";

    public static final String URL_NEW_PHRASE_POLICY = ENDPOINT + "/newphrase.html";
}
