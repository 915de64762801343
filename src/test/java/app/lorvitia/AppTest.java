package app.lorvitia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void pageCallsReachThePlugin() throws Exception {
    Page page = Page.start();
    String id = page.call("setCode", Page.json("code", "lorvitia:abc"));
    assertTrue(page.result(id).getBoolean("ok"));
  }
}
