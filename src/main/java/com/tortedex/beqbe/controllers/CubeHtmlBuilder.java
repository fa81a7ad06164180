/*
 * Builds one complete HTML page for a cube so a WebView can show it, and does all the work in the
 * constructor. The page is assembled in a fixed order: a head with styles that opens the body and
 * a container div, one block per renderable ingredient, then either a share-mode tail (tags,
 * comments and an inline script) or a plain footer, both of which close the container. The html
 * string and the speakerSectionSeen flag are shared by every builder method, so the order of
 * ingredients changes the output. Building also writes webinar values to SharedPreferences, may
 * change the WebView user agent, and may rewrite ingredient text in place; getHtml then returns
 * the finished page.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.GalleryItem;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.LinkPreview;
import com.tortedex.beqbe.model.ListingItems;
import com.tortedex.beqbe.model.Profile;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each instance builds exactly one page, inside its constructor. Nothing rebuilds it afterwards,
 * so a change to the cube, the token or the profile needs a new instance.
 */
public class CubeHtmlBuilder {

    /**
     * Read only by the google_map branch, which changes this WebView's user agent when a
     * typeform-widget block is rendered.
     */
    WebView webView;
    private final Context context;
    private final Cube cube;
    /**
     * Read only when the footer script is built. An empty token makes the send link call
     * ok.showLoginDialog, and no addMessageTolist function is emitted. A non-empty token makes it
     * call ok.sendCommentToServer and emits that function.
     */
    private final String userToken;
    /**
     * Starts as the output of buildCss and grows only by concat, so its prefix always holds the
     * opening html, head and body tags and the container div.
     */
    private String html;
    /**
     * Flat map from category id to Category, covering every node of every tree. It is filled by
     * buildCategoryMap before any HTML is built and is never null after construction.
     */
    public Map<Integer, Category> categoriesById;
    /**
     * Becomes true once a text ingredient containing the speaker marker has been rendered. From
     * then on, text ingredients still get their wrapper and title, but not their body.
     */
    boolean speakerSectionSeen = false;

    /**
     * The context must be able to resolve colors and strings. cube.ingredients must be non-null
     * because its size is read. isShareurl chooses the interactive share layout, with tags,
     * comments and scripts, instead of the plain footer. The webView is kept only for the
     * user-agent change in the google_map branch.
     */
    public CubeHtmlBuilder(Context context, Cube cube, Categories categories, String userToken, boolean isShareurl, WebView webView) {
        this.context = context;
        this.cube = cube;
        this.userToken = userToken;
        this.webView = webView;
        // Runs first and does not depend on the rest; a null categories argument still leaves an
        // empty, non-null map.
        buildCategoryMap(categories);
        // Must come before everything else, because it opens the body and the container div that
        // the footers close at the end.
        html = buildCss();

        //Añadir ingredientes.
        if(!(cube.ingredients.size() > 0)){
        } else {
            // Ensures the speaker gate starts closed for this pass, so the first speaker-marked
            // text is always shown.
            speakerSectionSeen = false;
            for (Ingredient ingredient : cube.ingredients) {
                // Blank or null kinds are skipped, as are title, subtitle and header, whose data
                // is not rendered as a block here. For example, a "header" ingredient adds
                // nothing. A kind that no branch of buildIngredientHtml recognises still adds an
                // empty row holding its h5 title.
                if(!TextUtils.isEmpty(ingredient.kind) &&
                        !(
                                ingredient.kind.equals("title")
                                        || ingredient.kind.equals("subtitle")
                                        || ingredient.kind.equals("header"))) {
                    html = html.concat(buildIngredientHtml(ingredient));
                }
            }
        }

        if(isShareurl){
            cube.similar_qubes.isEmpty();
        }

        if(isShareurl && !cube.category_ids.isEmpty() && categories != null){
            categories.isEmpty();
        }

        if(isShareurl){
            // In share mode tag_list must be non-null, since isEmpty is called on it. An empty
            // list adds no tags box at all, rather than one showing (0).
            if(!(cube.tag_list.isEmpty())){
                html = html.concat(buildTagsSection());
            }
        }

        // The comments markup is appended before the script so that the script, which sits at the
        // end of the body, finds the .comments elements already in the DOM when it binds its click
        // handlers.
        if(isShareurl){
            html = html.concat(buildCommentsSection());
            html = html.concat(buildFooterScript());
        } else {
            // The plain footer has no toggle or comment script, which matches the absence of the
            // tags and comments sections in this mode.
            html = html.concat(buildFooter());
        }


    }

    /**
     * Closes the container, loads jQuery before Bootstrap (Bootstrap's plugins need jQuery loaded
     * first), loads the SoundCloud widget API, and then emits one inline script. That script keeps
     * a single video playing, toggles the collapsible sections, and wires the comment send link.
     * Parts of the script depend on userToken and on the current profile, and those parts are
     * fixed when the page is built.
     */
    private String buildFooterScript(){
        StringBuilder footerBuilder = new StringBuilder();

        footerBuilder.append("</div>");
        // jQuery (necessary for Bootstrap's JavaScript plugins)
        footerBuilder.append("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>");
        // Include all compiled plugins (below), or include individual files as needed
        footerBuilder.append("<!-- Latest compiled and minified JavaScript -->\n");
        footerBuilder.append("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ");
        footerBuilder.append("integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\" crossorigin=\"anonymous\"></script>");
        // Soundcloud Api
        footerBuilder.append("<script src=\"https://w.soundcloud.com/player/api.js\"></script>");
        // Simple script to pause video when click elsewhere
        footerBuilder.append("<script type=\"text/javascript\">");
        // activated remembers the element that fired the latest play event. Every other video on
        // the page is then paused, so at most one plays at a time.
        footerBuilder.append("var activated;");
        footerBuilder.append("$('video').bind('play', function() {");
        footerBuilder.append("activated = this;");
        footerBuilder.append("$('video').each(function() {");
        footerBuilder.append("if(this != activated) this.pause();");
        footerBuilder.append("});");
        footerBuilder.append("});");
        //Los comentarios
        footerBuilder.append("var numComs =").append(cube.comments_count).append(";");
        // The same toggle pattern is used for categories, tags and comments. If the list is
        // hidden, the icon switches to its _on asset, the header gets the open class, and the list
        // is shown; otherwise all three steps are reversed. The lists start hidden because
        // buildCss gives them display:none, so the first tap always opens.
        footerBuilder.append("$('.categories p.pimg').click(function(){");
        footerBuilder.append("if($('div.row.cat-list').is(':hidden')){");
        footerBuilder.append("$('.categories p img').attr('src', 'file:///android_asset/ic_categories_on.png');");
        footerBuilder.append("$('.categories p').removeClass('open').addClass('open');");
        footerBuilder.append("$('div.row.cat-list').show();");
        footerBuilder.append("}else{");
        footerBuilder.append("$('.categories p img').attr('src', 'file:///android_asset/ic_categories_off.png');");
        footerBuilder.append("$('.categories p').removeClass('open');");
        footerBuilder.append("$('div.row.cat-list').hide();");
        footerBuilder.append("}");
        footerBuilder.append("});");
        // Tags toggle; it targets the .etiquetas box and .tags-list row that buildTagsSection
        // emits.
        footerBuilder.append("$('.etiquetas p.pimg').click(function(){");
        footerBuilder.append("if($('div.row.tags-list').is(':hidden')){");
        footerBuilder.append("$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_on.png');");
        footerBuilder.append("$('.etiquetas p').removeClass('open').addClass('open');");
        footerBuilder.append("$('div.row.tags-list').show();");
        footerBuilder.append("}else{");
        footerBuilder.append("$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_off.png');");
        footerBuilder.append("$('.etiquetas p').removeClass('open');");
        footerBuilder.append("$('div.row.tags-list').hide();");
        footerBuilder.append("}");
        footerBuilder.append("});");
        // Recoger el evento de click de los comentarios y llamar a la funcion que los muestra.
        footerBuilder.append("$('.comments p.pimg').click(function(){");
        footerBuilder.append("if($('div.row.comments-list').is(':hidden')){");
        footerBuilder.append("$('.comments p img').attr('src', 'file:///android_asset/ic_comments_on.png');");
        footerBuilder.append("$('.comments p.pimg').removeClass('open').addClass('open');");
        footerBuilder.append("$('div.row.comments-list').show('fast', function(){");
        footerBuilder.append("ok.scrollToBottom();");
        footerBuilder.append("});");
        footerBuilder.append("}else{");
        footerBuilder.append("$('.comments p img').attr('src', 'file:///android_asset/ic_comments_off.png');");
        footerBuilder.append("$('.comments p.pimg').removeClass('open');");
        footerBuilder.append("$('div.row.comments-list').hide();");
        footerBuilder.append("}");
        footerBuilder.append("});");
        // preventDefault stops the link's "#" href from navigating the WebView before the native
        // calls run.
        footerBuilder.append("$('a.send-comment').click(function(e){");
        footerBuilder.append("e.preventDefault();");
        footerBuilder.append("ok.removeWebViewParentMargin();");
        // The choice is baked in at build time. A user who logs in while the page is open keeps
        // the login-dialog behaviour until the page is rebuilt.
        if(TextUtils.isEmpty(userToken)){
            footerBuilder.append("ok.showLoginDialog();");
        }else{
            footerBuilder.append("ok.sendCommentToServer($('#user-com').val());");
        }
        footerBuilder.append("});");

        // addMessageTolist is defined only for logged-in users; with no token it does not exist in
        // the page at all.
        if(!TextUtils.isEmpty(userToken)) {
            //Aqui se parchea la función que se llama desde el cliente de android.
            footerBuilder.append("function addMessageTolist(){");
            footerBuilder.append("numComs += 1;");
            // Clears the span and writes the new count, keeping the "(n)" format that
            // buildCommentsSection used.
            footerBuilder.append("$(\"div.comments p.pimg span\").text('').text('('+numComs+')');");
            // The template is placed inside a single-quoted JavaScript string literal. It only
            // stays valid because buildCommentTemplate turns quotes, backslashes and line breaks
            // into entities, except for its own deliberate '+...+' splice.
            footerBuilder.append("var htmlToIns = '");
            footerBuilder.append(buildCommentTemplate());
            footerBuilder.append("';");
            // Prepending puts the newest comment at the top of the initially empty list; the
            // textarea is then cleared for the next entry.
            footerBuilder.append("$('div.comments-list-inner').prepend(htmlToIns);");
            footerBuilder.append("$('#user-com').val('');");
            footerBuilder.append("}");
        }
        footerBuilder.append("</script>");

        // Closes the body and html tags that buildCss opened.
        footerBuilder.append("</body></html>");

        return footerBuilder.toString();
    }

    /**
     * Share-free footer: it closes the container div from buildCss and loads jQuery and then
     * Bootstrap. This path adds no inline script.
     */
    private String buildFooter(){
        String footer = "";

        footer += "</div>";
        // jQuery (necessary for Bootstrap's JavaScript plugins)
        footer += "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>";
        // Include all compiled plugins (below), or include individual files as needed
        footer += "<!-- Latest compiled and minified JavaScript -->\n";
        footer += "<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ";
        footer += "integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\" crossorigin=\"anonymous\"></script>";

        footer += "</body></html>";

        return footer;
    }

    /**
     * Produces the document head, the Bootstrap and app stylesheets, and an inline style block
     * themed with two app colors. It ends by opening body and div.container, which the chosen
     * footer must close.
     */
    private String buildCss(){
        // getColor returns an ARGB int. toHexString gives eight hex digits when the alpha is at
        // least 0x10, and substring(2) drops the alpha. For example, 0xFF1A2B3C becomes
        // "ff1a2b3c", then "1a2b3c", then "#1a2b3c". Only a color whose alpha gives two hex
        // digits, such as an opaque one, yields a correct six-digit value.
        String mainColor =  "#" + Integer.toHexString(context.getResources().getColor(R.color.colorPrimary)).substring(2);
        String secColor =  "#" + Integer.toHexString(context.getResources().getColor(R.color.backgroundColor)).substring(2);
        String style = "<!DOCTYPE html><html><head>";
        style += "<!-- Latest compiled and minified CSS -->\n" +
                "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css\" integrity=\"sha384-BVYiiSIFeK1dGmJRAkycuHAHRg32OmUcww7on3RYdg4Va+PmSTsz/K68vbdEjh4u\" crossorigin=\"anonymous\">" +
                "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap-theme.min.css\" integrity=\"sha384-rHyoN1iRsVXV4nD0JutlnGaslCJuC7uwjduW9SVrLvRYooPp2bWYgmgJQIXwl/Sp\" crossorigin=\"anonymous\">";
        // Imports the app specific stylesheet
        style += "<link rel=\"stylesheet\" href=\"file:///android_asset/beqbe.css\" >";
        // CSS General
        style += "<style>.iframe-content {height:100%; margin-top:0; margin-bottom:0;}";
        // These rules force images, iframes and videos to the container width so embedded media
        // never scroll sideways.
        style += "img{max-width:100%!important}";
        style += "iframe{display:block; width:100%;}";
        style += "video{width:100%!important; height:auto;}";
        // CSS Similar Qubes
        style += "div.similar-qubes{margin:24px 0 12px;background:#00000000;border-radius:6px; padding:20px 4px 0px; border-style: solid; border-color:"+mainColor+";}";
        style += "div.similar-qubes p{color:"+mainColor+";text-align:center;}";
        // The similar-qubes and listings grids share rules; cells get 1px side padding so the
        // three-column thumbnails nearly touch.
        style += ".similar-qubes .row .col-xs-4, .listings .row .col-xs-4{padding-left:1px!important;padding-right:1px!important;}";
        style += ".similar-qubes .row, .listings .row {padding-left:13px!important;padding-right:13px!important;padding-bottom:2px;}";
        style += ".similar-qubes img, .listings img{border-radius:6px;}";
        style += ".similar-qubes a, .listings a{display:block;position:relative}";
        // The caption is absolutely placed over the bottom of each thumbnail, with a fixed 40px
        // height and overflow hidden, so long names are clipped.
        style += ".similar-qubes span, .listings span{position:absolute;width:100%;left:0;bottom:0;font-size:12px;padding:4px;color:"+mainColor+"!important;";
        style += "background: rgba(255,255,255,0.9);border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;height: 40px;overflow: hidden;}";
        // CSS Comments
        style += "div.comments, div.etiquetas, div.categories ";
        style += "{margin:12px 0 12px;border-radius:6px;border:1px solid "+mainColor+";}";
        // The list rows start hidden. The footer script shows them, and the plain footer has no
        // script, though it also has none of these sections.
        style += "div.comments .row.comments-list, div.etiquetas .row.tags-list, div.categories .row.cat-list{display:none}";
        style += "div.comments{background:"+secColor+";}";
        style += "div.comments .comments-list {padding:12px 0px 0px;}div.comments .comments-list .row ";
        style += "{margin-bottom:12px}div.comments .comments-list .unique-com {padding:0px 2px;}div.comments .comments-list .unique-com div.com-img img";
        // The negative top margin combined with equal top padding makes the text card slide up
        // under the round avatar while keeping the text clear of it.
        style += "{width:60px;margin:0 auto;border-radius:100%;}div.comments .comments-list .unique-com div.unique-com-txt{padding-top:30px;text-align:center;margin-top:-30px;width:100%;background:#fff;border-radius:6px;}";
        style += "div.comments .comments-list .unique-com div.unique-com-txt p{padding:0;color:"+mainColor+";font-size:14px;}";
        style += "div.comments .comments-list .unique-com div.unique-com-txt p small{color:#333;}";
        style += "div.comments .comments-list .unique-com div.unique-com-txt a{color:#333;text-decoration:none}";
        style += "div.comments div.comment-input {background: #fff;border-radius: 6px;margin: 2px;padding: 2px;}";
        style += "div.comments div.comment-input textarea";
        style += "{padding:4px;width:100%;background:#eaeaea;border: none;";
        style += "border-radius: 6px;min-height: 70px;}";
        style += "div.comments div.comment-input textarea:focus";
        style += "{outline-width: 0;}";
        style += "div.comments div.comment-input a{padding: 10px 0;background:"+mainColor+";display: block;color: #fff;";
        style += "text-decoration:none;text-align: center;border-radius: 6px;margin-top: 0px;width: auto;}";
        // The header bar needs position:relative so that its count span can be placed absolutely
        // at its right edge.
        style += "div.comments p.pimg{background:#fff;border-radius:6px;position:relative;}";
        style += "p.pimg{position:relative;}";
        style += "div.comments p, div.etiquetas p, div.categories p{margin:0;text-align:center; padding:15px 0;}";
        style += "div.comments p img, div.etiquetas p img, div.categories p img{width:30px;}";
        style += "div.comments p.pimg span, div.etiquetas p.pimg span, div.categories p.pimg span";
        style += "{position:absolute;right: 16px;color: "+mainColor+";font-size: 18px;}";
        // The open class, added and removed by the script, turns the header background to
        // mainColor and its count to white.
        style += "div.comments p.open span, div.etiquetas p.open span, div.categories p.open span{color: #ffffff;}";
        style += "div.comments p.open, div.etiquetas p.open, div.categories p.open";
        style += "{background:"+mainColor+";border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;}";
        style += "div.etiquetas ul, div.categories ul{list-style:none;margin:0;padding:16px 10px;}";
        style += "div.etiquetas ul li, div.categories ul li";
        style += "{padding: 0;display:inline-block;}";
        style += "div.etiquetas ul li span, div.categories ul li span{margin: 0 16px;color:"+mainColor+";font-size:18px}";
        style += "div.etiquetas ul li a, div.categories ul li a{text-transform:capitalize;font-size:18px;color:#1a1a1a;}";
        // Ends the head and opens body and div.container; every builder after this writes inside
        // that container.
        style += "</style></head><body><div class=\"container\">";

        return style;
    }

    private String buildTagsSection(){
        StringBuilder reusable = new StringBuilder();
        reusable.append("<div class=\"row\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<div class=\"etiquetas\">");
        reusable.append("<div class=\"row\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<p class=\"pimg\"><img src=\"file:///android_asset/ic_tags_off.png\"/>");
        reusable.append("<span>(");
        reusable.append(cube.tag_list.size());
        reusable.append(")</span>");
        reusable.append("</p>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("<div class=\"row tags-list\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<ul>");
        // A middle dot goes after every tag except the last. For example, tags a, b, c render as
        // "a·", "b·", "c".
        for(int i=0; i<cube.tag_list.size(); i++){
            reusable.append("<li>");
            reusable.append("<a href=\"custom:///etiqueta-");
            // The same escaped value serves as both the href suffix and the visible text.
            // escapeHtml turns a null tag into the text "null".
            reusable.append(escapeHtml(cube.tag_list.get(i)));
            reusable.append("\">");
            reusable.append(escapeHtml(cube.tag_list.get(i)));
            reusable.append("</a>");
            if((i+1) < cube.tag_list.size()){
                reusable.append("<span>\u00b7</span>");
            }
            reusable.append("</li>");
        }
        reusable.append("</ul>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");

        return reusable.toString();
    }

    /**
     * Builds the collapsible comments box. Its header shows comments_count, its
     * comments-list-inner starts empty, and it holds a textarea and a send link. No existing
     * comments are rendered here. Only addMessageTolist adds entries, and the id user-com is read
     * by both the script and the comment template.
     */
    private String buildCommentsSection(){
        StringBuilder reusable = new StringBuilder();
        reusable.append("<div class=\"row\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<div class=\"comments\">");
        reusable.append("<div class=\"row\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<p class=\"pimg\"><img src=\"file:///android_asset/ic_comments_off.png\"/>");
        reusable.append("<span>(");
        reusable.append(cube.comments_count);
        reusable.append(")</span>");
        reusable.append("</p>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("<div class=\"row comments-list\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<div class=\"comments-list-inner\"></div>");
        reusable.append("<div class=\"comment-input\">");
        reusable.append("<textarea id=\"user-com\"></textarea>");
        reusable.append("<a href=\"#\" class=\"send-comment\">");
        // The localized label is escaped so that markup characters in the string resource appear
        // as text.
        reusable.append(escapeHtml(context.getString(R.string.send_comment)));
        reusable.append("</a>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");
        reusable.append("</div>");

        return reusable.toString();
    }

    /**
     * Returns the HTML fragment for the current user's comment, for use inside a JavaScript string
     * literal. It returns an empty string when ProfileController has no profile, in which case
     * addMessageTolist only bumps the count and clears the box. All values except the comment text
     * are fixed when the page is built.
     */
    private String buildCommentTemplate(){
        Profile profile = ProfileController
                .getInstance(context)
                .getProfile();

        if (profile == null) {
            return "";
        }

        String template = "";
        template += "<div class=\"row\">";
        template += "<div class=\"col-xs-12\">";
        template += "<div class=\"unique-com\">";
        template += "<div class=\"com-img\">"; //com-img
        template += "<a href=\"custom:///gotoprofile-" + profile.id + "\">";
        template += "<img class=\"img-responsive comment-user-avatar\" ";
        // escapeTemplateText rather than escapeHtml is used because this value ends up inside the
        // single-quoted JavaScript literal, where a raw backslash or line break would change or
        // end the string.
        template += "src=\"" + escapeTemplateText(profile.thumbnail) + "\">";
        template += "</a>";
        template += "</div>"; // end of com-img
        template += "<div class=\"unique-com-txt\">"; // unique-com-txt
        template += "<p>";
        template += "<small>";
        template += "<a href=\"custom:///gotoprofile-" + profile.id + "\">";
        template += escapeTemplateText(profile.name);
        template += "</a>";
        template += "</small><br>";
        // The two quotes end and reopen the JavaScript literal from buildFooterScript. The
        // textarea value is spliced in at run time, after jQuery's text-then-html round trip has
        // entity-encoded it. This only works while that literal uses single quotes.
        template += "'+$('<div>').text($('#user-com').val()).html()+'<br>";
        template += "<small>";
        // The time is formatted once, when the page is built, with a day.month.year and 24-hour
        // pattern. Every comment added through this template shows that same moment.
        template += DateFormat.format("dd.MM.yyyy HH:mm", new Date()).toString();
        template += "</small></p></div>"; // end of unique-com-txt
        template += "</div></div></div>";

        return template;
    }

    /**
     * String.valueOf turns null into "null" instead of throwing. htmlEncode then replaces the
     * markup characters, including both quote kinds, with entities, so the result can go into text
     * or a quoted attribute.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Entity encoding runs first, then backslash, CR and LF become numeric references. For
     * example, "a\nb" becomes "a&#10;b". Reversing the order would re-encode the & of the inserted
     * references.
     */
    private static String escapeTemplateText(Object value) {
        return escapeHtml(value)
                .replace("\\", "&#92;")
                .replace("\r", "&#13;")
                .replace("\n", "&#10;");
    }

    /**
     * Picks the label for a webinar button from cube.scheduledDate and records state for other
     * screens. More than one hour after the start, it sets LESS_THAN_20 and WATCH_VIDEO and
     * returns watch_video. Otherwise it counts the minutes until the start: 20 or fewer (negative
     * during the first hour) sets LESS_THAN_20 true, and more than 20 sets it false. Registered
     * users then get lanzarGTW or registrateDeNuevoGTW respectively, and others get go_to_webinar.
     */
    private String buildWebinarButton(Ingredient ingredient) {
        try {
            // Z accepts numeric offsets such as +0100. A null or unparsable date throws here and
            // falls to the catch, which returns go_to_webinar before any preference has been
            // written.
            SimpleDateFormat fechaFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            Date fechaWebinar = fechaFormat.parse(cube.scheduledDate);
            Date fechaActual = new Date();

            SharedPreferences prefs = context.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The webinar name is only staged here. It is saved by whichever apply runs in the
            // branch that follows, together with that branch's flags.
            editor.putString("com.tortedex.beqbe.WEBINAR_NAME",  ingredient.text);

            // Verificar si han pasado más de una hora después del evento
            if (fechaActual.after(new Date(fechaWebinar.getTime() + 60 * 60 * 1000))) {
                editor.putBoolean("com.tortedex.beqbe.LESS_THAN_20", true);
                editor.putBoolean("WATCH_VIDEO", true);
                editor.apply();
                return context.getString(R.string.watch_video);
            } else {
                // Calcular la diferencia en minutos entre las fechas
                int diferenciaEnMinutos = minutesBetween(fechaActual, fechaWebinar);
                if(diferenciaEnMinutos <= 20) {
                    editor.putBoolean("com.tortedex.beqbe.LESS_THAN_20", true);
                    editor.apply();
                    // The registration check uses ingredient.text, the same value stored as the
                    // webinar name. isRegisteredWebinar also saves that value as WebinarActual.
                    if(isRegisteredWebinar(ingredient.text)) {
                        return context.getString(R.string.lanzarGTW);
                    }else {
                        return context.getString(R.string.go_to_webinar);
                    }
                }else if(diferenciaEnMinutos > 20) {
                    editor.putBoolean("com.tortedex.beqbe.LESS_THAN_20", false);
                    editor.apply();
                    if(isRegisteredWebinar(ingredient.text)) {
                        return context.getString(R.string.registrateDeNuevoGTW);
                    }else {
                        return context.getString(R.string.go_to_webinar);
                    }
                }
                else {
                    editor.putBoolean("com.tortedex.beqbe.LESS_THAN_20", false);
                    editor.apply();
                    return context.getString(R.string.go_to_webinar);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return context.getString(R.string.go_to_webinar);
        }
    }

    /**
     * Renders one ingredient as a full-width Bootstrap row. The row starts with an h5 holding the
     * title as raw markup, then adds content chosen by kind (compared case-insensitively, except
     * for the gotowebinar substring test). An early return of "" drops the whole block, title
     * included. Otherwise the row is always closed at the end, even when no branch matched.
     */
    private String buildIngredientHtml(Ingredient ingredient){

        StringBuilder reusable = new StringBuilder();
        reusable.append("<div class=\"row\">");
        reusable.append("<div class=\"col-xs-12\">");
        reusable.append("<h5>");
        if(!TextUtils.isEmpty(ingredient.title)) {
            reusable.append(ingredient.title);
        }
        reusable.append("</h5>");
        // Text containing "orem ipsum" is skipped. The speaker flag is set only after the append,
        // so the marker text itself is shown. For example, texts A, a speaker-marked text and C
        // render A and the marker text, while C keeps only its title.
        if("text".equalsIgnoreCase(ingredient.kind)){
            if(!TextUtils.isEmpty(ingredient.text) && !ingredient.text.contains("orem ipsum")){
                if(!speakerSectionSeen) {
                    reusable.append(ingredient.text);
                }
                if(ingredient.text.contains("Información del ponente:")){
                    speakerSectionSeen = true;
                }
            }
        }else if("carousel".equalsIgnoreCase(ingredient.kind)) {
            // A local file path is shown as a single static active slide, with no indicators or
            // controls.
            if(!TextUtils.isEmpty(ingredient.filePath)) {
                reusable.append("<div class=\"carousel-inner\" role=\"listbox\">\n");
                reusable.append("<div class=\"item active\">\n");
                reusable.append("<img class=\"img-responsive center-block\"  src=\"file:///");
                reusable.append(ingredient.filePath);
                reusable.append("\" alt=\"\">\n");
                reusable.append("</div>");
                reusable.append("</div>");
            } else {
                // With no galleries the whole ingredient is dropped, title included.
                if(cube.galleries == null) return "";
                for(GalleryItem item:cube.galleries){
                    // The gallery whose id equals element_id is matched, but only if its first
                    // file has a non-null fp_id. The loop stops at the first non-banner match, so
                    // at most one gallery is rendered.
                    if( item.id == ingredient.element_id && item.file_names.size() > 0 &&
                    item.file_names.get(0).fp_id != null) {
                        // Banner galleries are skipped; the first other match is rendered.
                        if(item.file_names.get(0).fp_id.contains("banner")){
                            continue;
                        }
                        // element_id serves as the carousel's DOM id; the indicators and the
                        // prev/next controls target it through "#" + id.
                        reusable.append("<div id=\"").append(ingredient.element_id).append("\" class=\"carousel slide\">");
                        // Indicators

                        reusable.append("<!-- Indicators -->\n");
                        // Indicators appear only when there is more than one slide. For example,
                        // three files give data-slide-to 0, 1 and 2, with only 0 active.
                        if(item.file_names.size() > 1){
                            reusable.append("<ol class=\"carousel-indicators\">\n");

                            for(int i = 0; i<item.file_names.size(); i++) {
                                if(i==0){
                                    reusable.append("<li data-target=\"#").append(ingredient.element_id).append("\" data-slide-to=\"0\" class=\"active\"></li>\n");
                                }else {
                                    reusable.append("<li data-target=\"#").append(ingredient.element_id).append("\" data-slide-to=\"")
                                            .append(i).append("\"></li>\n");
                                }
                            }

                            reusable.append("</ol>\n");
                        }
                        // Wrapper for slides
                        reusable.append("<div class=\"carousel-inner\" role=\"listbox\">\n");

                        // Exactly one slide, the first, gets "item active"; Bootstrap's carousel
                        // shows nothing until one item has it.
                        for(int i = 0; i<item.file_names.size(); i++) {
                            if(i==0){
                                reusable.append("<div class=\"item active\">\n");
                            } else {
                                reusable.append("<div class=\"item\">\n");
                            }

                           // A non-empty url wraps the slide image in a link; the matching close
                           // is at the check below.
                           if(!TextUtils.isEmpty(item.file_names.get(i).url)){
                               reusable.append("<a href=\"").append(item.file_names.get(i).url).append("\">\n");
                           }

                           // Files whose external or max URL contains one of the three fixed
                           // markers get a slide with no image. The slide's div, link and caption
                           // are still emitted.
                           if(!(item.file_names.get(i).getExternal().contains("yJidWNrZXQiOiAiY2FuYWwtc2VuaW9yLXdlYi1wcmUiLCAia2V5IjogIklRSlJ4aWVIUmxTWDR1bmJYUjlRXzIgKDEpLnBuZyIsICJlZGl0cyI6IHsgInJlc2l6ZSI6IHsid2lkdGgiOiAyMjAsICJoZWlnaHQiOiAyMjAsICJmaXQiOiAiY292ZXIiLCAid2l0aG91dEVubGFyZ2VtZW50IjogdHJ1ZX19fQ==")
                           || item.file_names.get(i).getMaxUrl().contains("iIelZox0S9mJMqvpEiwi+1.PNG")
                                || item.file_names.get(i).getMaxUrl().contains("4CpLA4qbR3SCkrzvWy0I+20200609-ciclomasallaue.png"))){

                               reusable.append("<img class=\"img-responsive center-block\" ")
                                                    .append(" src=\"");
                                            // external_file_url is preferred, through getExternal,
                                            // and src_url is used when it is null.
                                            if(item.file_names.get(i).external_file_url != null){
                                                reusable.append(item.file_names.get(i).getExternal());
                                            } else {
                                                reusable.append(item.file_names.get(i).src_url);
                                            }
                                            reusable.append("\" alt=\"\">\n");
                            }

                            if(!TextUtils.isEmpty(item.file_names.get(i).url)){
                                reusable.append("</a>\n");
                            }
                            reusable.append("<div class=\"carousel-caption\">\n");


                            reusable.append("</div>");
                            reusable.append("</div>");
                        }
                        reusable.append("</div>");

                        // Controls
                        if(item.file_names.size() > 1) {
                            // The prev/next controls, like the indicators, appear only for more
                            // than one slide. Their inline style removes the theme's gradient
                            // background.
                            reusable.append("<a class=\"left carousel-control\" href=\"#").append(ingredient.element_id)
                                    .append("\" role=\"button\" data-slide=\"prev\" ")
                                    .append("style=\"background: none !important; filter: none !important; progid:none !important;\">\n");
                            reusable.append("<span class=\"glyphicon glyphicon-chevron-left\" aria-hidden=\"true\"></span>\n");
                            reusable.append("<span class=\"sr-only\">Previous</span>\n")
                                    .append("</a>");
                            reusable.append("<a class=\"right carousel-control\" href=\"#").append(ingredient.element_id)
                                    .append("\" role=\"button\" data-slide=\"next\" ")
                                    .append("style=\"background: none !important; filter: none !important; progid:none !important;\">\n");
                            reusable.append("<span class=\"glyphicon glyphicon-chevron-right\" aria-hidden=\"true\"></span>\n");
                            reusable.append("<span class=\"sr-only\">Next</span>\n")
                                    .append("</a>");
                        }
                        reusable.append("</div>");
                        break;
                    }
                }
            }
        }else if("audio".equalsIgnoreCase(ingredient.kind)){
            if(!TextUtils.isEmpty(ingredient.filePath) || !TextUtils.isEmpty(ingredient.text)){

                reusable.append("<audio style=\"width:100%\" controls>");
                reusable.append("<source src=\"");
                if(!TextUtils.isEmpty(ingredient.filePath)){
                    reusable.append("file:///").append(ingredient.filePath);
                }else{
                    reusable.append(ingredient.getOriginalUrl(ingredient.text));
                }
                reusable.append("\" >");
                reusable.append("Your browser does not support the audio element.");
                reusable.append("</audio>");

            } else {
                return "";
            }
        }else if("slideshareaaa".equalsIgnoreCase(ingredient.kind)){
                reusable.append(ingredient.configs.url);
        }else if("slideshare".equalsIgnoreCase(ingredient.kind)){
            if(!TextUtils.isEmpty(ingredient.text) && !TextUtils.isEmpty(ingredient.configs.url)) {
                reusable.append("<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"");
                if (!ingredient.configs.url.startsWith("http")) {
                    reusable.append("https:");
                }

                reusable.append(ingredient.configs.url);

                reusable.append("\"></iframe>");
            } else {
                return "";
            }
        }else if("music".equalsIgnoreCase(ingredient.kind)){
            if(!TextUtils.isEmpty(ingredient.text) && !TextUtils.isEmpty(ingredient.configs.url)) {
                reusable.append("<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"");
                // The scheme for a URL without one comes from text. For example, text mentioning
                // mixcloud.com gives https: and any other gives http:, both prefixed to a "//..."
                // configs.url.
                if (!TextUtils.isEmpty(ingredient.text) && !ingredient.configs.url.startsWith("http")) {
                    if (ingredient.text.contains("mixcloud.com")) {
                        reusable.append("https:");
                    } else {
                        reusable.append("http:");
                    }
                }

                reusable.append(ingredient.configs.url);

                reusable.append("\"></iframe>");
            } else {
                return "";
            }
        }else if("video".equalsIgnoreCase(ingredient.kind)){
            if(!TextUtils.isEmpty(ingredient.filePath) || TextUtils.isEmpty(ingredient.text)) {
                if(!TextUtils.isEmpty(ingredient.filePath)){
                    reusable.append("<video preload=\"auto\" controls poster=\"file:///").append(ingredient.filePath);
                    reusable.append("\">");
                }else{
                    reusable.append("<video preload=\"auto\" controls>");
                }
                reusable.append("<source src=\"file:///");
                if(TextUtils.isEmpty(ingredient.filePath) || ingredient.filePath.endsWith(".jpg")){
                    if(!TextUtils.isEmpty(ingredient.videoPath)){
                        reusable.append(ingredient.videoPath);
                    }else{
                        reusable.append(ingredient.filePath);
                    }
                }else{
                    reusable.append(ingredient.filePath);
                }
                reusable.append("\"  />");
                reusable.append("</video>");
            }else if(ingredient.text.startsWith("http://") || ingredient.text.startsWith("https://")) {
                // Without "?", the id is the last path segment, as in ".../abc123". With "?", it
                // is whatever follows "?v=". Either way, everything from the first "&" on is
                // dropped, so "watch?v=abc123&t=10" gives "abc123".
                if(ingredient.text.contains("youtu")){
                    String videoId = "";
                    String []anotherSplitText;
                    if(!ingredient.text.contains("?")){
                        anotherSplitText  = ingredient.text.split("/");
                    }else{
                        anotherSplitText = ingredient.text.split("\\?v=");
                    }

                    if(anotherSplitText[anotherSplitText.length-1].contains("&")){
                        videoId = anotherSplitText[anotherSplitText.length-1].split("&")[0];
                    }else {
                        videoId = anotherSplitText[anotherSplitText.length-1];
                    }

                    reusable.append("<iframe scrolling=\"no\" width=\"100%\" height=\"250\" frameborder=\"0\" src=\"");
                    reusable.append("https://www.youtube.com/embed/").append(videoId);
                    reusable.append("\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
                    reusable.append("</iframe>");
                }else if(ingredient.text.contains("dailymotion")){
                    String []anotherSplitText;
                    String videoId = "";

                    anotherSplitText = ingredient.text.split("/");

                    // The id is the last path segment up to its first underscore. For example,
                    // ".../video/x7abc_some-title" gives "x7abc".
                    videoId = anotherSplitText[anotherSplitText.length-1].split("_")[0];

                    reusable.append("<iframe frameborder=\"0\" width=\"100%\" height=\"250\" ");
                    reusable.append("src=\"https://www.dailymotion.com/embed/video/").append(videoId);
                    reusable.append("\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
                    reusable.append("</iframe>");
                }else if(ingredient.text.contains("vimeo")){
                    String vimeoVideoID = "";
                    String anotherSplitText[];

                    anotherSplitText = ingredient.text.split("/");
                    // The id is the last path segment. For example, ".../123456" gives "123456".
                    vimeoVideoID = anotherSplitText[anotherSplitText.length-1];

                    reusable.append("<iframe width=\"100%\" height=\"250\" frameborder=\"0\" ");
                    reusable.append("src=\"https://player.vimeo.com/video/").append(vimeoVideoID);
                    reusable.append("\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
                    reusable.append("</iframe>");
                }
            } else {
                // Non-URL text is resolved through getOriginalUrl. When configs.url is set, the
                // poster is a conversion URL built from it that asks for at most 1024 by 1024.
                // Otherwise the local filePath is the poster, and if neither is set there is no
                // poster.
                if(!TextUtils.isEmpty(ingredient.text)) {
                    if(ingredient.configs != null && !TextUtils.isEmpty(ingredient.configs.url)){
                        reusable.append("<video preload=\"auto\" controls poster=\"");
                        String url = String.format("https://cdn.example/api/file/%s/convert?w=1024&h=1024&fit=max", ingredient.configs.url);
                        reusable.append(url);
                        reusable.append("\">");
                    }else if(!TextUtils.isEmpty(ingredient.filePath)){
                        reusable.append("<video preload=\"auto\" controls poster=\"file:///").append(ingredient.filePath);
                        reusable.append("\">");
                    }else{
                        reusable.append("<video preload=\"auto\" controls>");
                    }
                    reusable.append("<source src=\"").append(ingredient.getOriginalUrl(ingredient.text));
                    reusable.append("\"  />");
                    reusable.append("</video>");
                }
            }
        }else if("rrss".equalsIgnoreCase(ingredient.kind)){
            // text must hold a JSON array of URL strings. Malformed JSON throws from parse and is
            // not caught here, which aborts the whole constructor. A valid non-array value leaves
            // an empty rrss-container.
            if(TextUtils.isEmpty(ingredient.text)){
                return "";
            }
            JsonParser parser = new JsonParser();
            JsonElement el = parser.parse(ingredient.text);
            reusable.append("<div class=\"rrss-container\">");
            if(el.isJsonArray()){
                JsonArray al = el.getAsJsonArray();
                for(int i=0;i<al.size();i++){
                    String url = al.get(i).getAsString();
                    reusable.append("<div class=\"user-links\">");
                    reusable.append("<a class=\"fa-stack user-links__icon\" href=\"")
                            .append(url)
                            .append("\">");
                    // The icon is chosen by prefix, covering http, https, www and bare forms, and
                    // the first match wins. A host outside these forms, such as an m. subdomain,
                    // falls through to the generic link icon.
                    if(url.startsWith("https://twitter.com") || url.startsWith("https://www.twitter.com") ||
                            url.startsWith("http://twitter.com") || url.startsWith("http://www.twitter.com") ||
                            url.startsWith("twitter.com") || url.startsWith("www.twitter.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-twitter\"></i>");
                    }else if(url.startsWith("https://facebook.com") || url.startsWith("https://www.facebook.com") ||
                            url.startsWith("http://facebook.com") || url.startsWith("http://www.facebook.com") ||
                            url.startsWith("facebook.com") || url.startsWith("www.facebook.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-facebook\"></i>");
                    }else if(url.startsWith("https://linkedin.com") || url.startsWith("https://www.linkedin.com") ||
                            url.startsWith("http://linkedin.com") || url.startsWith("http://www.linkedin.com") ||
                            url.startsWith("linkedin.com") || url.startsWith("www.linkedin.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-linkedin\"></i>");
                    }else if(url.startsWith("https://instagram.com") || url.startsWith("https://www.instagram.com") ||
                            url.startsWith("http://instagram.com") || url.startsWith("http://www.instagram.com") ||
                            url.startsWith("instagram.com") || url.startsWith("www.instagram.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-instagram\"></i>");
                    }else if(url.startsWith("https://pinterest.com") || url.startsWith("https://www.pinterest.com") ||
                            url.startsWith("http://pinterest.com") || url.startsWith("http://www.pinterest.com") ||
                            url.startsWith("pinterest.com") || url.startsWith("www.pinterest.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-pinterest\"></i>");
                    }else if(url.startsWith("https://flickr.com") || url.startsWith("https://www.flickr.com") ||
                            url.startsWith("http://flickr.com") || url.startsWith("http://www.flickr.com") ||
                            url.startsWith("flickr.com") || url.startsWith("www.flickr.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-flickr\"></i>");
                    }else if(url.startsWith("https://tumblr.com") || url.startsWith("https://www.tumblr.com") ||
                            url.startsWith("http://tumblr.com") || url.startsWith("http://www.tumblr.com") ||
                            url.startsWith("tumblr.com") || url.startsWith("www.tumblr.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-tumblr\"></i>");
                    }else if(url.startsWith("https://youtube.com") || url.startsWith("https://www.youtube.com") ||
                            url.startsWith("http://youtube.com") || url.startsWith("http://www.youtube.com") ||
                            url.startsWith("youtube.com") || url.startsWith("www.youtube.com") ||
                            url.startsWith("https://youtu.be") || url.startsWith("https://www.youtu.be") ||
                            url.startsWith("http://youtu.be") || url.startsWith("http://www.youtu.be") ||
                            url.startsWith("youtu.be") || url.startsWith("www.youtu.be")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-youtube\"></i>");
                    }else if(url.startsWith("https://plus.google.com") || url.startsWith("https://plus.google.com") ||
                            url.startsWith("plus.google.com")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-google-plus\"></i>");
                    }else if(url.startsWith("https://www.portal.example") || url.startsWith("https://portal.example") ||
                            url.startsWith("http://portal.example") || url.startsWith("http://www.portal.example") ||
                            url.startsWith("portal.example")){
                        reusable.append("<i class=\"fa fa-stack-2x icon-google-plus\"></i>");
                    }else{
                        // Any URL not recognised above keeps its link but shows the generic icon.
                        reusable.append("<i class=\"fa fa-stack-2x icon-link\"></i>");
                    }
                    reusable.append("</a>")
                            .append("</div>");
                }
            }
            reusable.append("</div>");
        }else if("related-qubes".equalsIgnoreCase(ingredient.kind)){

            // Without listings the block is dropped. Null entries, null listings and null qube
            // lists are skipped. Only the first listing whose id equals element_id and that has
            // qubes is rendered; if none matches, an empty listings div remains.
            if(cube.listings == null) return "";

            reusable.append("<div class=\"listings\">");
            for(ListingItems items: cube.listings){
                if(items == null) continue;
                if(items.listing == null) continue;
                if(items.listing.qubes == null) continue;

                if(items.listing.id == ingredient.element_id &&
                        items.listing.qubes.size() > 0){
                    reusable.append("<div class=\"row\">");
                    int i = 0;
                    while(i<items.listing.qubes.size()){
                        reusable.append("<div class=\"col-xs-4\">");
                        reusable.append("<a style=\"display:block\" href=\"custom:///gotoqube-");
                        reusable.append(items.listing.qubes.get(i).attached_qube.id);
                        reusable.append("\"><img src=\"");
                        reusable.append(items.listing.qubes.get(i).attached_qube.thumbnail.getThumbUrlCrop());
                        reusable.append("\">");
                        reusable.append("<span>");
                        reusable.append(escapeHtml(items.listing.qubes.get(i).attached_qube.name));
                        reusable.append("</span>");
                        reusable.append("</a>");
                        reusable.append("</div>");
                        i++;
                        // A new row starts after every third cell. For example, five qubes give
                        // rows [1,2,3] and [4,5]. Exactly three give [1,2,3] followed by an empty
                        // row.
                        if(i%3 == 0){
                            reusable.append("</div>");
                            reusable.append("<div class=\"row\">");
                        }
                    }
                    reusable.append("</div>");
                    break;
                }
            }

            reusable.append("</div>");

        }else if("banner".equalsIgnoreCase(ingredient.kind)){
            // configs must be non-null here. A null asset drops the block, and an asset whose
            // src_url contains the fixed marker leaves only the wrapper and title.
            Asset asset = ingredient.configs.asset;

            if(asset == null) return "";

            if(!asset.src_url.contains("wLcH2oQHqbuaHCDft7R_1.PNG")) {

                String link = ingredient.configs.url;

                if(!TextUtils.isEmpty(link)){
                    if(!link.contains("http")) link = "http://"+link;
                    reusable.append("<a href=\"").append(link).append("\">\n");
                }

                reusable.append("<img class=\"img-responsive center-block\" ")
                        .append(" src=\"").append(ingredient.configs.asset.src_url)
                        .append("\" alt=\"\">\n");

                if(!TextUtils.isEmpty(link)) reusable.append("</a>\n");
            }
       }
        else if("google_map".equalsIgnoreCase(ingredient.kind)){
            // The regexes match attributes with or without quotes. For example, ` width="600"
            // height="450"` becomes ` width="100%" height="auto"`. Form embeds instead get a fixed
            // 1900px height. ingredient.text is overwritten, so the cube keeps the rewritten
            // markup after the build.
            if(ingredient.text.startsWith("<iframe")){
                reusable.append("<div class=\"iframe-content\">");
                if(ingredient.text.contains("docs.google.com/forms")){
                    ingredient.text = ingredient.text.replaceAll("\\sheight=\"*\\d*\"*"," height=\"1900px\"");
                } else {
                    ingredient.text = ingredient.text.replaceAll("\\swidth=\"*\\d*\"*", " width=\"100%\"");
                    ingredient.text = ingredient.text.replaceAll("\\sheight=\"*\\d*\"*", " height=\"auto\"");
                }
                reusable.append(ingredient.text);
                reusable.append("</div>");
            } else if(ingredient.text.startsWith("<div class=\"typeform-widget\"")) {
                // Inline width percentages become 100% and pixel heights become 1000px. The user
                // agent is then replaced for the whole WebView, which affects every later load in
                // it, not only this block.
                ingredient.text = ingredient.text.replaceAll("\\s*width:\\s*\\w+\\s*%", " width:100%");
                ingredient.text = ingredient.text.replaceAll("\\s*height:\\s*\\d*\\s*px", " height:1000px");
                reusable.append(ingredient.text);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
            } else {
                // Other embeds get both attribute forms (width="..", height="..") and inline-style
                // forms (width:.., height:..) rewritten, again in place on ingredient.text.
                ingredient.text = ingredient.text.replaceAll("\\swidth=\"*\\d*\"*", " width=\"100%\"");
                ingredient.text = ingredient.text.replaceAll("\\swidth:\\s*\\w+\\s*", " width:100%");
                ingredient.text = ingredient.text.replaceAll("\\sheight=\"*\\d*\"*", " height=\"auto\"");
                ingredient.text = ingredient.text.replaceAll("\\sheight:\\s*\\d*\\s*", " height:auto");
                reusable.append(ingredient.text);
            }
        }
        else if( "google_form".equalsIgnoreCase(ingredient.kind)){
            // The form markup is inserted exactly as stored, with no rewriting.
            reusable.append(ingredient.text);
        } else if("link_preview".equalsIgnoreCase(ingredient.kind)){
            // Fetches the linkpreview info in the cube's json
            String jsonIngredient = ingredient.text;
            if(jsonIngredient != null && !jsonIngredient.isEmpty()) {
                // Create a Gson instance
                Gson g = new Gson();
                // Use the link preview DTO to create a java object containing the data.
                LinkPreview linkPreview = g.fromJson(ingredient.text, LinkPreview.class);

                if(linkPreview != null && !linkPreview.url.isEmpty()) {

                    // Add preview's description to the html
                    reusable.append(escapeHtml(linkPreview.description));
                    reusable.append("<p></p>");
                    // Add the preview's url to the html
                    reusable.append("<a href=\"")
                            .append(escapeHtml(!linkPreview.url.contains("http")?(linkPreview.url  = "http://" + linkPreview.url) : linkPreview.url))
                            .append("\">\n");
                    // Adds the preview's image to the html
                    reusable.append("<img class=\"img-responsive center-block\" ")
                            .append(" src=\"").append(escapeHtml(linkPreview.imageUrl))
                            .append("\" alt=\"\">\n");
                    // Ends the a href anchor tag.
                    reusable.append("</a>\n");
                    reusable.append("<p></p>");
                }
            }
        } else if(ingredient.kind!= null && ingredient.kind.contains("gotowebinar")){
            reusable.append("<div class=\"boxed-section\">");
            reusable.append("<div class=\"alert alert-light\">");
            reusable.append("<a class=\"btn btn-primary btn-lg btn-block\" href=\"");
            reusable.append("custom:///gotowebinar-").append(ingredient.id).append("\"");
            reusable.append(" role=\"button\">").append(buildWebinarButton(ingredient));
            reusable.append("</a>");
            reusable.append("</div></div>");
        }
        // Closes the col-xs-12 and row opened at the top, for every kind that did not return
        // early.
        reusable.append("</div></div>");

        return reusable.toString();
    }

    /**
     * Always replaces the map, so it is never null and is empty for null input. Every root is
     * flattened through addCategoryTree.
     */
    private void buildCategoryMap(Categories categories){
        categoriesById = new HashMap<>();
        if(categories == null) return;
        for(Category c : categories){
            addCategoryTree(c, categoriesById);
        }
    }

    /**
     * Returns whether webinarId is in the stored webinar set. It always saves the id as
     * WebinarActual, so a label lookup also changes preferences. The empty-set default means a
     * missing key yields false.
     */
    private boolean isRegisteredWebinar(String webinarId) {

        SharedPreferences prefs = context.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        Set<String> webinars = prefs.getStringSet("com.tortedex.beqbe.WEBINARS", Collections.emptySet());
        prefs.edit()
                .putString("WebinarActual", webinarId)
                .apply();
        if(webinars != null){

            return webinars.contains(webinarId);
        }
        return false;
    }

    /**
     * Each time is floored to whole minutes since the epoch before subtracting, so the result
     * counts minute boundaries crossed. For example, 10:00:59 to 10:01:01 gives 1, and the result
     * is negative when end is earlier. Either argument being null gives 0.
     */
    private int minutesBetween(Date startDate, Date endDate) {
        if(startDate == null || endDate == null) return 0;

        long endTime = (endDate.getTime() / 60000);
        long startTime = (startDate.getTime() / 60000);
        return (int)(endTime - startTime);
    }

    /**
     * Walks the tree depth-first and puts children before their parent, so every node at any depth
     * ends up in the map. On a duplicate id the later put wins, which makes a parent override a
     * child that has the same id.
     */
    private void addCategoryTree(Category treeRoot, Map<Integer, Category> categoryMap){
        if(treeRoot.children != null && !treeRoot.children.isEmpty()){
            for(Category c : treeRoot.children){
                addCategoryTree(c, categoryMap);
            }
            categoryMap.put(treeRoot.id, treeRoot);
        } else {
            categoryMap.put(treeRoot.id, treeRoot);
        }
    }

    /**
     * Never null: it holds at least the buildCss output, and the whole page once construction
     * finishes.
     */
    public String getHtml() {
        return html;
    }
}
