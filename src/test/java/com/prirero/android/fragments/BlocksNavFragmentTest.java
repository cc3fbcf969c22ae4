/*
 * Checks the home screen's content blocks after activation and sync. It looks at the texts of each
 * block kind, at two images that each get a drawable, and at which side image a text block shows.
 * It ends by checking that two BlockInfo values converted from the same id-less map compare equal.
 */
package com.prirero.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.prirero.android.AppTestCase;
import com.prirero.android.R;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BlocksNavFragmentTest extends AppTestCase {

    @Test
    public void homeShowsItsTextImageBannerListAndSliderBlocks() throws Exception {
        startApp();
        activateAndSync("EXP4711");
        View home = fragment("home").getView();
        // The "3 sessions" text is the sign that the last blocks have rendered, so the test waits
        // for it before checking each text.
        waitFor("the blocks", () -> shows(home, "3 sessions"));
        for (String text : new String[]{"Welcome", "Three days of talks", "Venue map", "Our sponsor", "My sessions", "Gallery"}) {
            assertTrue(text, shows(home, text));
        }
        // the map from the node, the sponsor's logo from the device database
        for (String image : new String[]{"Map of the venue", "Sponsor logo"}) {
            ArrayList<View> images = new ArrayList<>();
            home.findViewsWithText(images, image, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Exactly one view per content description, so a block rendered twice fails here.
            assertEquals(1, images.size());
            ImageView view = (ImageView) images.get(0);
            waitFor(image, () -> view.getDrawable() != null);
            // Both the map and the logo are expected to load the same 1x1 image named in the
            // message, hence a width of 1.
            assertEquals("the theme's 1x1 sponsor.png", 1, view.getDrawable().getIntrinsicWidth());
        }
        // the welcome text block's side image
        assertEquals(View.VISIBLE, home.findViewById(R.id.block_left_image).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.block_right_image).getVisibility());

        // two blocks alike, neither with an id of its own
        Map<String, Object> row = new HashMap<>();
        row.put("block_type", "block_text");
        row.put("layout", Collections.singletonMap("height", "double"));
        // Two separately converted objects pass this only if BlockInfo's equals compares their
        // fields, since neither has an id and default equality is identity.
        assertEquals(ObjectMapperFactory.getObjectMapper().convertValue(row, BlockInfo.class),
                ObjectMapperFactory.getObjectMapper().convertValue(row, BlockInfo.class));
    }
}
