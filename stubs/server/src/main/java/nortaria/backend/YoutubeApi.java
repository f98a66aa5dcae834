// Stand-in for the app's backend (which can't be had): a small local program that answers the app's
// backend calls from what the app sends, with its state kept in memory.
package nortaria.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the YouTube Data API search (GET /youtube/v3/search, the app's url_youtube_search) over
 * the videos this backend knows: those members attached to stories and chat messages, and those added
 * with youtube_video_add (id, title, thumb). Answers in the search list shape: nextPageToken while more
 * remain, items of {id: {videoId}, snippet: {title, thumbnails: {default, medium, high: {url}}}}.
 * Every word of q must occur in the title (or q is the video id); newest first; pageToken is the offset.
 */
final class YoutubeApi extends ApiBase {

    YoutubeApi(Store st) {
        super(st);
    }

    @Override
    void routes(Map<String, Call> r) {
        r.put("youtube/v3/search", this::search);
        r.put("youtube_video_add", this::add);
    }

    private Map<String, Object> add(Req r) {
        String id = r.text("id");
        if (id.isEmpty()) return fail("no video id");
        st.keepVideo(id, r.text("title"), r.text("thumb"));
        return ok("id", id);
    }

    private Map<String, Object> search(Req r) {
        String q = r.text("q").toLowerCase(Locale.ROOT);
        List<Store.Video> found = new ArrayList<Store.Video>();
        for (Store.Video v : reversed(new ArrayList<Store.Video>(st.videos.values()))) {
            if (matches(v, q)) found.add(v);
        }
        int max = r.i("maxResults", 5);
        if (max < 0) max = 0;
        if (max > 50) max = 50;
        // Unlike the YouTube Data API, whose page tokens are opaque strings, this stub reads
        // pageToken as a plain numeric result offset.
        int from = Math.min(found.size(), Math.max(0, r.i("pageToken", 0)));
        int to = Math.min(found.size(), from + max);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (Store.Video v : found.subList(from, to)) {
            // Here one url serves all three sizes, whereas the YouTube Data API gives each
            // thumbnail size its own url with a width and height.
            Map<String, Object> thumb = Json.obj("url", v.thumb);
            items.add(Json.obj(
                    "kind", "youtube#searchResult",
                    "id", Json.obj("kind", "youtube#video", "videoId", v.id),
                    "snippet", Json.obj("title", v.title,
                            "thumbnails", Json.obj("default", thumb, "medium", thumb, "high", thumb))));
        }
        Map<String, Object> out = Json.obj("kind", "youtube#searchListResponse");
        if (to < found.size()) out.put("nextPageToken", String.valueOf(to));
        if (from > 0) out.put("prevPageToken", String.valueOf(Math.max(0, from - max)));
        out.put("pageInfo", Json.obj("totalResults", found.size(), "resultsPerPage", max));
        out.put("items", items);
        return out;
    }

    private static boolean matches(Store.Video v, String q) {
        if (q.isEmpty() || v.id.equalsIgnoreCase(q)) return true;
        String title = v.title.toLowerCase(Locale.ROOT);
        for (String word : q.split("\\s+")) {
            if (!title.contains(word)) return false;
        }
        return true;
    }
}
