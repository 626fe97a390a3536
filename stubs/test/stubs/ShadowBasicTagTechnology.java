// Stand-in that takes the place of Robolectric's shadow of BasicTagTechnology, which connects without
// marking the Tag connected. With no methods here, the real connect goes through the tag's service.
package stubs;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology
{
}
