// Stand-in for the host IDE's JavaScript icons: no icons here.
package icons

import javax.swing.Icon

object JavaScriptLanguageIcons {
  object Logos {
    @JvmField val Jsx_16: Icon? = null
  }
}
