/*
 * Chain checker of type 0 that picks a random unblocked public image url and fetches it as is,
 * since buildUrl ignores its argument.
 */
package co.mellevel.lib.serverguard;

import java.util.ArrayList;
import java.util.Random;

class ImageChecker extends AliveChecker {
    ImageChecker(AliveChecker parent) {
        super(0, parent);
    }

    private ArrayList unblockedImages() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < candidates.size(); i++) {
            String url = (String) candidates.get(i);
            if (!isUrlBlocked(url)) {
                list.add(url);
            }
        }

        return list;
    }

    @Override
    public String nextCandidate() {
        if (candidates.isEmpty()) {
            return null;
        }

        ArrayList<String> urls = unblockedImages();
        if (urls.isEmpty()) {
            return null;
        }

        // Quota is tested after filtering, so a round where every image is blocked uses none of
        // it.
        if (!hasQuota()) {
            return null;
        }

        consume();

        if (urls.size() == 1) {
            return urls.get(0);
        } else {
            // The pick is uniform over the unblocked urls.
            return urls.get(new Random().nextInt(urls.size()));
        }
    }

    @Override
    public String buildUrl(String baseUrl, String arg) {
        return baseUrl;
    }
}
