/*
 * Builds the legal, privacy and AI-consent dialogs for a screen driven by a D-pad remote. `legal`
 * loads a bundled HTML page from assets and turns it into a focusable reader that scrolls by half
 * a page and shows how far the user has scrolled. It also adds a menu of the page's links, which
 * either reopens `legal` on another page or hands the URL to `external`, which shows it as a QR
 * code. `show` is the entry menu that routes to these dialogs. `ensureAI` and `manageAI` fetch the
 * account's consent on a background thread and check it against VERSION; the caller's callback
 * runs on the UI thread only after the server confirms consent.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

object PrivacyScreen {
 /**
  * The version reported by the server must equal this value exactly. On any mismatch, consent is
  * treated as unverifiable and nothing is authorised.
  */
 private const val VERSION="2026-10-19"
 private const val DISCLOSURE="Pour cette recherche, Obsaren transmet votre texte et une sélection de titres ou de descriptions de votre catalogue à OpenAI. Certaines recherches utilisent aussi le web et TMDB. Vos identifiants fournisseur et mots de passe ne sont pas envoyés à OpenAI. Évitez les informations personnelles. Vous pouvez refuser ou retirer votre accord ; la recherche par titre reste disponible."

 fun legal(a:Activity,page:String):AlertDialog{
  // Any page name other than "terms" or "credits" falls back to "privacy", so the asset path only
  // ever uses one of three names.
  val resource=when(page){"terms"->"terms";"credits"->"credits";else->"privacy"}
  val title=when(resource){"terms"->"Conditions d’utilisation";"credits"->"Crédits et licences";else->"Politique de confidentialité"}
  val ink=Color.rgb(246,244,239); val muted=Color.rgb(183,191,191)
  val html=a.assets.open("legal/$resource.html").bufferedReader().use{it.readText()}
  // Only the part between the first <main> and the next </main> is used. If a marker is missing,
  // Kotlin's substringAfter and substringBefore return the whole input instead.
  val main=html.substringAfter("<main>").substringBefore("</main>")
  val plain=Html.fromHtml(main,Html.FROM_HTML_MODE_LEGACY)
  // Links are collected from the full main section before nav is stripped, so navigation links
  // also appear in the menu. Each entry pairs the visible link text with its href, and entries are
  // deduplicated by href, keeping the first label.
  val linkTargets=plain.getSpans(0,plain.length,URLSpan::class.java).map{plain.subSequence(plain.getSpanStart(it),plain.getSpanEnd(it)).toString()to it.url}.distinctBy{it.second}
  // The displayed body drops the nav and h1 blocks because the title is shown separately. The
  // non-greedy pattern removes each block on its own, and DOT_MATCHES_ALL lets a block span
  // several lines.
  val body=Html.fromHtml(main.replace(Regex("<nav>.*?</nav>",RegexOption.DOT_MATCHES_ALL),"").replace(Regex("<h1>.*?</h1>",RegexOption.DOT_MATCHES_ALL),""),Html.FROM_HTML_MODE_LEGACY).let{text->
   val styled=SpannableStringBuilder(text)
   // URL spans are removed because the text is neither focusable nor selectable; links are reached
   // only through the "Liens et contacts" menu.
   styled.getSpans(0,styled.length,URLSpan::class.java).forEach(styled::removeSpan)
   // Each bullet span is replaced by one with an 8dp gap, keeping the same range and flags.
   styled.getSpans(0,styled.length,BulletSpan::class.java).forEach{span->styled.setSpan(BulletSpan(dp(a,8)),styled.getSpanStart(span),styled.getSpanEnd(span),styled.getSpanFlags(span));styled.removeSpan(span)}
   styled
  }
  val root=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(a,28),dp(a,20),dp(a,28),dp(a,18));background=surface(a,Color.rgb(13,19,21),24)}
  root.addView(label(ink,a,title,26f).apply{typeface=Typeface.create("sans-serif",Typeface.BOLD);setPadding(0,0,0,dp(a,8))})
  // Only the credits page shows the logo image from assets, fixed at 120 by 90 dp.
  if(resource=="credits")root.addView(ImageView(a).apply{setImageBitmap(a.assets.open("legal/tmdb-approved.png").use{BitmapFactory.decodeStream(it)});scaleType=ImageView.ScaleType.FIT_START;contentDescription="The Movie Database (TMDB)"},LinearLayout.LayoutParams(dp(a,120),dp(a,90)))
  // This hint is overwritten by updatePosition once the dialog is shown.
  val position=label(ink,a,"↑ ↓ Faites défiler le texte avec la télécommande",13f,muted).apply{tag="legal-position";setPadding(0,0,0,dp(a,12))}
  root.addView(position)
  // The text view is not focusable, and the reader blocks descendant focus, so the remote's focus
  // stays on the scroll view itself.
  val content=label(ink,a,body.trim(),19f).apply{tag="legal-text";setPadding(dp(a,22),dp(a,16),dp(a,24),dp(a,20));breakStrategy=Layout.BREAK_STRATEGY_HIGH_QUALITY;hyphenationFrequency=Layout.HYPHENATION_FREQUENCY_NORMAL;isFocusable=false;setTextIsSelectable(false)}
  // Up/down scroll the document by half a page (at least 60dp); key-up events are consumed.
  val reader=object:ScrollView(a){
   override fun executeKeyEvent(event:KeyEvent): Boolean {
    val direction=when(event.keyCode){KeyEvent.KEYCODE_DPAD_UP->-1;KeyEvent.KEYCODE_DPAD_DOWN->1;else->0}
    if(direction==0)return super.executeKeyEvent(event)
    if(event.action==KeyEvent.ACTION_UP)return true
    // Step is half the reader's height with a 60dp floor. At density 2, an 800px reader moves
    // 400px, while a 100px reader moves max(50, 120) = 120px. When the reader cannot scroll
    // further in that direction, the default handling runs.
    return if(event.action==KeyEvent.ACTION_DOWN&&canScrollVertically(direction)){scrollBy(0,direction*(height/2).coerceAtLeast(dp(a,60)));true}else super.executeKeyEvent(event)
   }
  }.apply{id=View.generateViewId();tag="legal-reader";isFocusable=true;isFocusableInTouchMode=true;descendantFocusability=ViewGroup.FOCUS_BLOCK_DESCENDANTS;isVerticalScrollBarEnabled=true;isScrollbarFadingEnabled=false;clipToOutline=true;addView(content)}
  // The background is rebuilt from the current focus state through TvFocus.surface on every focus
  // change and once at setup.
  fun contentBackground(){reader.background=TvFocus.surface(reader,surface(a,Color.rgb(24,32,34),16),reader.hasFocus(),radius=16f)}
  reader.onFocusChangeListener=View.OnFocusChangeListener{_,_->contentBackground()}
  contentBackground()
  // A height of zero with weight 1 makes the reader fill whatever height is left between the
  // header and the button row.
  root.addView(reader,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f))
  val actions=LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(0,dp(a,12),0,0)}
  actions.addView(label(ink,a,"Retour pour fermer",12f,muted),LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f))
  // Declared lateinit because the links listener refers to the dialog before it is created below.
  // The listener can only fire after the dialog is shown.
  lateinit var dialog:AlertDialog
  val links=action(a,ink,"Liens et contacts","legal-links"); val close=action(a,ink,"Fermer","legal-close")
  actions.addView(links,LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(a,40)))
  actions.addView(close,LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(a,40)).apply{marginStart=dp(a,12)})
  root.addView(actions)
  dialog=AlertDialog.Builder(a).create()
  dialog.setView(root,0,0,0,0)
  links.setOnClickListener{AlertDialog.Builder(a).setTitle("Liens et contacts").setItems(linkTargets.map{it.first}.toTypedArray()){_,index->
   val (name,href)=linkTargets[index]
   // Only the hrefs "privacy.html" and "terms.html" are treated as internal; they close this
   // dialog and open the matching page. Every other href, including relative ones, goes to the QR
   // dialog.
   if(href=="privacy.html"||href=="terms.html"){dialog.dismiss();legal(a,if(href=="terms.html")"terms" else "privacy")}else external(a,href,name)
  }.setNegativeButton("Retour",null).show()}
  close.setOnClickListener{dialog.dismiss()}
  // Example: content 3000px and reader 1000px give max 2000, so scrollY 500 shows 25 %. When the
  // content fits, max is 0 and the label shows 100 % with the end marker.
  fun updatePosition(){val max=(content.height-reader.height).coerceAtLeast(0);val pct=if(max==0)100 else ((reader.scrollY*100)/max).coerceIn(0,100);position.text="↑ ↓ Faites défiler le texte · $pct %"+(if(pct==100)" · Fin du document" else "")}
  reader.setOnScrollChangeListener{_,_,_,_,_->updatePosition()}
  // Up from either button returns to the reader, and Up on the reader keeps focus there.
  reader.nextFocusDownId=links.id; reader.nextFocusUpId=reader.id; links.nextFocusUpId=reader.id; close.nextFocusUpId=reader.id
  // Left on links and Right on close point to themselves, so sideways moves cannot leave the
  // button row.
  links.nextFocusRightId=close.id; close.nextFocusLeftId=links.id; links.nextFocusLeftId=links.id; close.nextFocusRightId=close.id
  // The window is sized to 92% by 94% of the display, with a transparent background so the rounded
  // surface shows through. The first updatePosition is posted so it runs after the pending layout
  // pass.
  dialog.setOnShowListener{dialog.window?.apply{setLayout((a.resources.displayMetrics.widthPixels*.92).toInt(),(a.resources.displayMetrics.heightPixels*.94).toInt());setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));setDimAmount(.80f)};reader.requestFocus();reader.post(::updatePosition)}
  dialog.show()
  return dialog
 }
 private fun dp(a:Activity,v:Int)=(v*a.resources.displayMetrics.density).toInt()
 private fun surface(a:Activity,color:Int,radius:Int=16)=GradientDrawable().apply{setColor(color);cornerRadius=dp(a,radius).toFloat();setStroke(dp(a,1),Color.argb(45,255,255,255))}
 private fun label(defaultColor:Int,a:Activity,value:CharSequence,size:Float,color:Int=defaultColor)=
  TextView(a).apply{text=value;textSize=size;setTextColor(color);includeFontPadding=false;setLineSpacing(dp(a,5).toFloat(),1f)}
 private fun action(a:Activity,color:Int,value:String,tag:String)=
  Button(a).apply{id=View.generateViewId();this.tag=tag;text=value;textSize=14f;isAllCaps=false;setTextColor(color);setPadding(dp(a,20),0,dp(a,20),0);minHeight=0;minimumHeight=0;fun style(){background=TvFocus.surface(this,surface(a,Color.rgb(35,43,45),20),hasFocus(),radius=20f)};onFocusChangeListener=View.OnFocusChangeListener{_,_->style()};style()}
 fun external(a:Activity,url:String,title:String){
  // The size is in raw pixels, not dp, and the same value is used for the bitmap and the
  // ImageView.
  val size=320; val matrix=MultiFormatWriter().encode(url,BarcodeFormat.QR_CODE,size,size)
  val bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888).apply{
   // Index i maps to column i%size and row i/size, a row-major order that matches setPixels with a
   // stride of size. For example, i=321 is x=1, y=1.
   val pixels=IntArray(size*size){i->if(matrix[i%size,i/size])Color.BLACK else Color.WHITE}
   setPixels(pixels,0,size,0,0,size,size)
  }
  val content=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;setPadding(24,16,24,16)}
  content.addView(TextView(a).apply{text="Scannez ce code avec votre téléphone, ou ouvrez cette adresse :\n$url";setTextColor(Color.WHITE);gravity=Gravity.CENTER})
  content.addView(ImageView(a).apply{setImageBitmap(bitmap);contentDescription="Code QR vers $title"},LinearLayout.LayoutParams(size,size))
  AlertDialog.Builder(a).setTitle(title).setView(content).setPositiveButton("Fermer",null).show()
 }
 /**
  * Menu indices 0 to 3 map to the four actions, and index 4 (contact) falls to else. Consent
  * management is opened with request=false and a no-op callback, so it only displays or toggles
  * the stored state.
  */
 fun show(a:Activity,store:Store){
  AlertDialog.Builder(a).setTitle("Confidentialité et compte")
   .setItems(arrayOf("Politique de confidentialité","Conditions d’utilisation","Gérer mon accord pour la recherche IA","Supprimer mon compte sur le web","Contact : contact@service.example")){_,choice->
    when(choice){0->legal(a,"privacy");1->legal(a,"terms");2->manageAI(a,store,false){};3->external(a,"https://account.service.example/delete-account","Supprimer mon compte");else->AlertDialog.Builder(a).setMessage("Questions et données personnelles : contact@service.example").setPositiveButton("Fermer",null).show()}
   }.setNegativeButton("Fermer",null).show()
 }
 // Runs accepted directly if the account already agreed to AI search; otherwise asks first.
 fun ensureAI(a:Activity,store:Store,accepted:()->Unit)=manageAI(a,store,true,accepted)
 private fun manageAI(a:Activity,store:Store,request:Boolean,accepted:()->Unit){
  val session=store.cloudSession()
  // Without a session, only a message is shown and no request is made.
  if(session==null){AlertDialog.Builder(a).setMessage("Connectez votre compte Obsaren pour gérer votre accord IA.").setPositiveButton("Fermer",null).show();return}
  // runCatching turns any failure into null. The result is ignored if the activity is finishing or
  // destroyed, or if the session has changed while the request was in flight.
  Thread{val state=runCatching{CloudAccount.privacy(session)}.getOrNull();a.runOnUiThread{if(a.isFinishing||a.isDestroyed||!store.cloudSessionMatches(session))return@runOnUiThread
   // The response is a pair of status and JSON. A failure, a non-200 status or a version mismatch
   // shows an error, and the callback is never run.
   if(state==null||state.first!=200||state.second.optString("version")!=VERSION){AlertDialog.Builder(a).setMessage("Impossible de vérifier votre accord. Aucun envoi IA n’a été autorisé. Réessayez plus tard.").setPositiveButton("Fermer",null).show();return@runOnUiThread}
   val consented=state.second.optBoolean("aiAccepted")
   // In request mode, an account that already consented runs the callback without showing any
   // dialog.
   if(request&&consented){accepted();return@runOnUiThread}
   AlertDialog.Builder(a).setTitle("Recherche avec OpenAI").setMessage("$DISCLOSURE${if(consented)"\n\nVotre compte a autorisé cet envoi." else "\n\nAucun envoi n’est autorisé pour le moment."}")
    .setNegativeButton(if(request)"Refuser" else "Fermer",null)
    .setNeutralButton("Confidentialité"){_,_->legal(a,"privacy")}
    .setPositiveButton(if(consented)"Retirer mon accord" else "Autoriser l’envoi"){_,_->Thread{val updated=runCatching{CloudAccount.consent(session,!consented)}.getOrNull();a.runOnUiThread{if(a.isFinishing||a.isDestroyed||!store.cloudSessionMatches(session))return@runOnUiThread
     // The same guards apply to the update call, and any failure leaves no new authorisation.
     if(updated==null||updated.first!=200){AlertDialog.Builder(a).setMessage("Choix non enregistré. Aucun nouvel envoi autorisé.").setPositiveButton("Fermer",null).show();return@runOnUiThread}
     // The callback runs only when the server's reply confirms aiAccepted is now true.
     if(request&&updated.second.optBoolean("aiAccepted")){accepted();return@runOnUiThread}
     // The message depends on the state before the change: a withdrawal notice if consent had been
     // given, otherwise a saved confirmation.
     AlertDialog.Builder(a).setMessage(if(consented)"Accord retiré. La recherche par titre reste disponible." else "Accord enregistré.").setPositiveButton("Fermer",null).show()
    }}.start()}.show()
  }}.start()
 }
}
