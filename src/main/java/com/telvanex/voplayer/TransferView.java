/*
 * Shows subtitles and ad banners in a transparent-text WebView overlay. At construction it loads
 * one self-contained HTML page whose script builds, restyles and removes DOM nodes, and every
 * later Java call drives that page by loading a javascript: URL that calls one of its functions.
 * Subtitle values pass through escapeJsString before being spliced into single-quoted script
 * literals. The fields mirror page-side state: onPageFinished sets pageLoaded and replays the
 * stored resolution, custom style, UI-on-top flag and any banner queued before the load. Scrolling
 * and touch handling are disabled so the overlay stays fixed at its origin.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A web view that displays the subtitles and the ad banners */
class TransferView extends WebView {
    /**
     * Last value given to setUiOnTop. While pageLoaded is false setUiOnTop sends nothing, so this
     * copy is what onPageLoaded re-applies once the page's script exists.
     */
    private boolean uiOnTop = false;
    /**
     * False from the start of the load in setupWebView until onPageFinished calls onPageLoaded. It
     * gates setUiOnTop and showAdBanner; the other calls load their script regardless.
     */
    private boolean pageLoaded = false;
    /**
     * Last CSS text passed to setCustomStyle, or null when none was given. onPageLoaded re-injects
     * it, and null is sent as an empty string, which empties the page's injected style element.
     */
    private String customStyle = null;
    /**
     * Stays 0 until setMaxResolution is called. The page's setMaxResolutionForTTML ignores a pair
     * in which either value is 0, so the script keeps its 1280 by 720 defaults for TTML pixel
     * conversions.
     */
    private int maxVideoWidth = 0;
    /**
     * Height half of the pair described above; a 0 here alone is enough for the script to keep
     * both of its defaults.
     */
    private int maxVideoHeight = 0;
    /**
     * Set when showAdBanner runs before the page has finished loading, and cleared once
     * onPageLoaded has replayed the stored script.
     */
    private boolean hasPendingAdBanner = false;
    /**
     * Complete javascript: URL of the most recent banner request. It is a single slot, so a second
     * showAdBanner before the load finishes replaces the first, and only the last banner is
     * replayed.
     */
    private String pendingAdBannerScript = null;

    /** Creates a new transfer view */
    protected TransferView(Context context) {
        // The WebView must exist before its settings and client can be configured in setupWebView.
        super(context);
        // Builds and starts loading the page at once; every show, remove and clear method below
        // calls functions defined by that page's script.
        setupWebView();
    }
    /** Sets up the web view */
    private void setupWebView() {
        // Set web view settings
        WebSettings settings = getSettings();
        // Required: every update is sent as a javascript: URL calling a function in the page's
        // script, and without scripting the page would stay empty.
        settings.setJavaScriptEnabled(true);
        // Network loads stay allowed so a banner image whose mediaUri is a remote address can be
        // fetched by the img element the script creates.
        settings.setBlockNetworkLoads(false);
        // Remote images are likewise allowed, since banners are rendered as img elements pointing
        // at mediaUri.
        settings.setBlockNetworkImage(false);
        // The page's script reads no location data, so geolocation is switched off.
        settings.setGeolocationEnabled(false);
        // Same settings object as above. Mixed content is always allowed, so resources referenced
        // by the page are not blocked because of the scheme they are served over.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Set up a listener for page load event
        WebViewClient viewClient = new WebViewClient() {
           // Page-load callback. It is the only path in this class that runs onPageLoaded, and so
           // the only way pageLoaded becomes true.
           @Override
            public void onPageFinished(WebView view, String url) {
               // The base implementation runs first, keeping the default client behaviour before
               // the replay.
               super.onPageFinished(view, url);
               // Replays the state stored before the load, including any banner queued by
               // showAdBanner.
               onPageLoaded();
           }
        };
        // Installed before loadDataWithBaseURL is called, so the finish callback of that first
        // load reaches onPageLoaded.
        setWebViewClient(viewClient);
        // Prepare the html page
        final String html = "<html>" +
            "    <head>" + 
            "        <style>" +
            "               html { margin: 0px; padding: 0px; }" +
            "               body { margin: 0px; padding: 0px; width:100%; height:100%; color: white;}" +
            "               p { -webkit-margin-before: 0px; -webkit-margin-after: 0px;unicode-bidi:inherit;}" +
            "               #subtitles { position:absolute; top:0px; left:0px; width:100%; bottom:0%; transition: margin-bottom 0.5s;}" +
            "               #banners { position:absolute; top:0px; left:0px; width:100%; bottom:0px; }" +
            "               .sqp-subtitle-rendering {" +
            "overflow: hidden; color: white;font-family: sans-serif;" +
            "}" +
            "                .banner-close-btn {" +
            "position: absolute;float: right;margin-right: 3px;width: 25px;left: calc(100% - 24px);height: 25px;display: inline-block;text-align: center;line-height: 18px;vertical-align: top;-webkit-app-region: no-drag; pointer-events: inherit;background-size:contain;background-image:url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAIAAABMXPacAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAImSURBVHhe7dtRUsJADIBhxmNxg56dM/DOBXjWaFZwOpV2N5tNaP/vATvMuEv/iALCCQAAAAAAAAAAAAAAAAAAAAAAAADe1vl8vlwu1+tVLuW4XOssZNOM5ORvt9vnLzkekCNk04xmIZR3jpBNM1oMofxyhGya0YsQyiNHyKYZrYZQfXOEbJrRxhCqV46QTTOqCqHsOUI2TUoedJdTrGHJ0VBfyU0tS+yJPPEp51epbQbN9YXc1LLKnrTdA1TtDCz1xT7vAcYo22cwbKP3MyAN9Ve4BqL+Jk6ZqF+heyzqV7Mnm6ZJl5ID6rcwzuB+v8sDdiEH5ap6x62vjDMwOnp9FTUD6j+NnwH150bOgPrLxsyA+q94z4D66/xmQP2tPGZA/Tp9Z0D9FtM0WZ7iPsgijxctUOfa+l/Mv2SRslxKH+UrMMOvoEj8EY7Ut75iBlt51FfMYJ1ffcUMXvGur5jBsjH1FTOYG1lfMYOn8fUVM/gWVV8dfQbG+vIU9+ddKbwtpYmxvnzv4wUGOTAudbgZ2OvPknVfcM+cYjGDTVwzMYMVAwIxg38NS8MMlvEhvWDygL2cX6W2H0nLDOSmllX2pO0eYPmF0DwDPqZaWOqrkE3zqsrRK0TIpnltzNE3RMimea3m8AgRsmleL3L4hQjZNK/FHN4hQjbNa5ZjTIiQTfOSk5cH3fLERy6HhQjZFAAAAAAAAAAAAAAAAAAAAAAAAAC6O52+AHGyqQJcT+xuAAAAAElFTkSuQmCC')}" +
            "               .sqp-banner-text {position: absolute;top: 70%;text-align: center;width: 94%;left: 3%;height: 27%;}"  +
            "               .sqp-subtitle-rendering > div {display: flex; position: absolute; justify-content: center; text-align: center; bottom: 0px; line-height:normal;}" +
            "               .regiondiv { display: grid !important; align-content: flex-start; overflow: hidden; position: absolute; bottom: 0px; width: 100%; font-size: 5vh; text-align: center; justify-content: center; color: white; line-height:normal; font-family: sans-serif; }"  +
            "               .textshadow { text-shadow: -1px -1px 0 #000, 1px -1px 0 #000, -1px 1px 0 #000, 1px 1px 0 #000; }" +
            "               .text-sub {}" + // Empty classes that injected custom styles can fill
            "                .text-sub-fileid-0 {}" +
            "                .text-sub-fileid-1 {}" +
            "                .text-sub-fileid-2 {}" +
            "                .text-sub-fileid-3 {}" +
            "                .text-sub-fileid-4 {}" +
            "                .text-sub-fileid-5 {}" +
            "                .text-sub-fileid-6 {}" +
            "                .text-sub-fileid-7 {}" +
            "                .text-sub-fileid-8 {}" +
            "                .text-sub-fileid-9 {}" +
            "                .text-srt { background-color:rgba(0,0,0,0.5); padding:5px; font-size: 5vh; }" +
            "               .text-webvtt { display:inline-table; background-color:rgba(0,0,0,0.8);padding:5px; font-size: 5vh;}" +
            "               .text-png { max-width:100%; max-height:100%; }" +
            "               .text-ttml {background-color:transparent; direction:ltr; display:block; align-items:flex-start; padding-bottom:3px; padding-top:3px; padding-left:0px; padding-right:0px; width:100%; height:100%; font-family:initial; font-size:5vh; font-style:normal; font-weight:normal; line-height:normal; opacity:1.0; top:0%; left:0%; overflow:hidden; justify-content:flex-start; text-decoration:none; unicode-bidi:normal; visibility:visible; white-space:normal; z-index:initial;} " +
            "               .ui-up { padding-bottom: 50px; }" +
            "        </style>" + 
            "       <style id='injectedStyle'></style>" +
            "       <script>" +
            "       var currentRegionSuffixForTTML = 0;" +
            "       var maxVideoWidthForTTML = 1280;" +
            "        var maxVideoHeightForTTML = 720;" +
            "        var uiOnTop = false;" +
            "        function setUIOnTop(up) {" +
            "            if (up != undefined) {" +
            "                uiOnTop = up;" +
            "            }" +
            "            var lOnTop = uiOnTop;" +
            "            var container = document.getElementById('subtitles');" +
            "            var regions = document.getElementsByClassName('regiondiv');" +
            "            if (regions.length == 0) {" +
            "                regions = document.getElementsByClassName('subdiv');" +
            "            }" +
            "            if(regions.length != 0) {" +
            "                var containerHeight = container.getBoundingClientRect().height;" +
            "                if (lOnTop) {" +
            "                    var classes = container.classList;" +
            "                    classes.add('ui-up');" +
            "                    for (var i=0; i<regions.length; i++) {" +
            "                        var parsedTop = parseInt(regions[i].style.top);" +
            "                        var parsedHeight = parseInt(regions[i].style.height);" +
            "                        var rtop = 0;" +
            "                        var rheightUnit = '';" +
            "                        if (!isNaN(parsedHeight)) {" +
            "                            rheightUnit = regions[i].style.height.substring(regions[i].style.height.length - 1, regions[i].style.height.length );" +
            "                        }" +
            "                        if (isNaN(parsedTop)) {" +
            "                            rtop = regions[i].getBoundingClientRect().top;" +
            "                        } else {" +
            "                            rtop = parsedTop * containerHeight/100;" +
            "                        }" +
            "                       if((rtop == 0) && (parsedHeight == 100) && (rheightUnit == '%')) {" +
            "                            container.style.marginBottom = container.style.paddingBottom;" +
            "                            if(up != undefined) {" +
            "                                container.style.transition = 'margin-bottom 0.5s';" +
            "                           } else {" +
            "                                container.style.transition = '';" +
            "                           }" +
            "                        } else {" +
            "                            var uiOnTopOffset = 0;" +
            "                            uiOnTopOffset = parseInt(getComputedStyle(container).paddingBottom);" +
            "                            if (isNaN(uiOnTopOffset)) {" +
            "                                uiOnTopOffset = 0;" +
            "                            }" +
            "                            var delta = -rtop * (uiOnTopOffset / containerHeight);" +
            "                            regions[i].style.transform = 'translate(0px,'+delta+'px)';" +
            "                            if(up != undefined) {" +
            "                                regions[i].style.transition = 'transform 0.5s';" +
            "                           } else {" +
            "                                regions[i].style.transition = '';" +
            "                           }" +
            "                        }" +
            "                    }" +
            "                } else {" +
            "                    var classes = container.classList;" +
            "                    classes.remove('ui-up');" +
            "                    for (var i=0; i<regions.length; i++) {" +
            "                        var parsedTop = parseInt(regions[i].style.top);" +
            "                        var parsedHeight = parseInt(regions[i].style.height);" +
            "                        var rtop = 0;" +
            "                        var rheightUnit = '';" +
            "                        if (!isNaN(parsedHeight)) {" +
            "                            rheightUnit = regions[i].style.height.substring(regions[i].style.height.length - 1, regions[i].style.height.length );" +
            "                        }" +
            "                        if (isNaN(parsedTop)) {" +
            "                            rtop = regions[i].getBoundingClientRect().top;" +
            "                        } else {" +
            "                            rtop = parsedTop * containerHeight/100;" +
            "                        }" +
            "                       if((rtop == 0) && (parsedHeight == 100) && (rheightUnit == '%')) {" +
            "                            container.style.marginBottom = container.style.paddingBottom;" +
            "                            if(up != undefined) {" +
            "                                container.style.transition = 'margin-bottom 0.5s';" +
            "                           } else {" +
            "                                container.style.transition = '';" +
            "                           }" +
            "                        } else {" +
            "                            regions[i].style.transform = 'translate(0px,0px)';" +
            "                            if(up != undefined) {" +
            "                                regions[i].style.transition = 'transform 0.5s';" +
            "                           } else {" +
            "                                regions[i].style.transition = '';" +
            "                           }" +
            "                        }" +
            "                    }" +
            "                }" +
            "            }" +
            "         }" +
            "         function setMaxResolutionForTTML(w,h) {" +
            "            if((0!=w)&(h!=0)) {" +
            "                maxVideoWidthForTTML = w;" +
            "                maxVideoHeightForTTML = h;" +
            "            }" +
            "         }" +
            "        function injectCustomStyle(style) {" +
            "          var injectedStyle = document.getElementById('injectedStyle');" +
            "          injectedStyle.innerHTML = style;" +
            "        }" +
            "        function newSubtitle(subId, subtitleContent, subStyle, classes) {" +
            "          var existingDiv = document.getElementById('sub-' + subId);" +
            "          var subDiv;" +
            "          if (!existingDiv) {" +
            "             subDiv = document.createElement('div');" +
            "             subDiv.id = 'sub-' + subId;" +
            "             subDiv.className = 'subdiv';" +
            "          }" +
            "          else {" +
            "             subDiv = existingDiv;" +
            "          }" +
            "            subDiv.style.cssText = subStyle;" +
            "           subDiv.innerHTML = subtitleContent;" +
            "           if(classes) { subDiv.className += ' ' + classes; }" +
            "           if (null == existingDiv) { document.getElementById('subtitles').appendChild(subDiv); }" +
            "           setUIOnTop();" +
            "        }" +
            "        function newWebVttSubtitle(subId, subtitleContent, subStyle, classes, snapToLine, line) {" +
            "           var existingDiv = document.getElementById('sub-' + subId);" +
            "           var subDiv;" +
            "           if (!existingDiv) {" +
            "              subDiv = document.createElement('div');" +
            "              subDiv.id = 'sub-' + subId;" +
            "              subDiv.className = 'subdiv';" +
            "           }" +
            "           else {" +
            "              subDiv = existingDiv;" +
            "           }" +
            "            var CEAColor =['white', 'lime', 'cyan', 'red', 'yellow', 'magenta', 'blue', 'black'];" +
            "            var index,idx;" +
            "            var beginString,endString;" +
            "            var color, bgColor = null;" +
            "            var checkColor,colorstyle,bg;" +
            "            do {" +
            "                index = subtitleContent.indexOf('<c.');" +
            "                if(index != -1) {" +
            "                    subtitleContent = subtitleContent.replace('</c>','</span>');" +
            "                    var spanString = '<span style=\"padding:5.2px;';" +
            "                    beginString = subtitleContent.substring(0,index);" +
            "                    colorstyle = subtitleContent.substring(index+3);" +
            "                    idx = colorstyle.indexOf('>');" +
            "                    endString = colorstyle.substring(idx+1);" +
            "                    colorstyle = colorstyle.substring(0, idx);" +
            "                    do {" +
            "                        idx = colorstyle.indexOf('.');" +
            "                        if(idx != -1) {" +
            "                            checkColor = colorstyle.substring(0, idx);" +
            "                            colorstyle = colorstyle.substring(idx+1);" +
            "                        } else {" +
            "                            checkColor = colorstyle;" +
            "                        }" +
            "                        bg = 0;" +
            "                        if (checkColor.indexOf('bg_') != -1){" +
            "                            checkColor = checkColor.substring(checkColor.indexOf('bg_')+3);" +
            "                            bg = 1;" +
            "                        }" +
            "                        for(var i=0;i< CEAColor.length;i++){" +
            "                            if(checkColor == CEAColor[i]) {" +
            "                                if(bg==1){" +
            "                                    bgColor = CEAColor[i];" +
            "                                } else {" +
            "                                    color = CEAColor[i];" +
            "                                }" +
            "                                break;" +
            "                            }" +
            "                        }" +
            "                    } while (idx != -1)" +
            "                    if(null != color){" +
            "                        spanString += 'color:'+color+';';" +
            "                    }" +
            "                    if(null != bgColor){" +
            "                        spanString += 'background-color:'+bgColor+';';" +
            "                    }" +
            "                    spanString += '\">';" +
            "                    subtitleContent = beginString + spanString + endString;" +
            "                }" +
            "            } while (index != -1)" +
            "            subDiv.style.cssText = subStyle;" +
            "           subDiv.innerHTML = subtitleContent;" +
            "           if(classes) { subDiv.className += ' ' + classes; }" +
            "           if (null == existingDiv) { document.getElementById('subtitles').appendChild(subDiv); }" +
            "           if ('true' == snapToLine) {" +
            "               subStyle += ' top: auto; bottom: 0 px;';" +
            "           } else {" +
            "               var H = subDiv.parentNode.clientHeight;" +
            "               var h = subDiv.clientHeight;" +
            "               var m = parseInt(line)/100*H;" +
            "               var t = m-h/2;" +
            "               var b = m+h/2;" +
            "               if (t<0) {" +
            "                   subStyle += ' top: 0%; bottom: auto; ';" +
            "               } else if (b > H) {" +
            "                   subStyle += ' bottom: 0%; ';" +
            "               } else {" +
            "                   subStyle += ' top: ' + (t/H)*100 + '%; bottom: auto; ';" +
            "               }" +
            "           }" +
            "           subDiv.style.cssText = subStyle;" +
            "           setUIOnTop();" +
            "        }" +
            "        function removeSubtitle(subId) {" +
            "            var subDiv = document.getElementById('sub-' + subId);" +
            "            if (subDiv) {" +
            "                 var regionNode = subDiv.parentNode;" +
            "                var container = document.getElementById('subtitles');" +
            "                regionNode.removeChild(subDiv);" +
            "                if ((!regionNode.hasChildNodes()) && (regionNode != container)) {" +
            "                    regionNode.parentNode.removeChild(regionNode);" +
            "                }" +
            "            }" +
            "        }" +
            "        function clearAllSubtitles() {" +
            "            document.getElementById('subtitles').innerHTML = '';" +
            "        }" +
            "        function subtitleTtmlStyleProcessSpan(ttmlText,allStyles) {" +
            "             var textSplit = [];" +
            "             var currentSpanStartPos = ttmlText.indexOf('<span',0);" +
            "             var currentSpanEndPos = 0;" +
            "             if (currentSpanStartPos >= 0) {" +
            "                 do {" +
            "                     if(currentSpanEndPos != currentSpanStartPos) {" +
            "                         textSplit.push(ttmlText.substring(currentSpanEndPos,currentSpanStartPos));" +
            "                     }" +
            "                     currentSpanEndPos = ttmlText.indexOf('>',currentSpanStartPos)+1;" +
            "                     textSplit.push(ttmlText.substring(currentSpanStartPos,currentSpanEndPos));" +
            "                 } while ((currentSpanStartPos=(ttmlText.indexOf('<span',currentSpanEndPos))) >= 0)" +
            "             }" +
            "             if(currentSpanEndPos!=ttmlText.length) {" +
            "                 textSplit.push(ttmlText.substring(currentSpanEndPos,ttmlText.length));" +
            "             }" +
            "             for (var idxTxt in textSplit) {" +
            "                 if (textSplit[idxTxt].indexOf('<span',0) != -1) {" + 
            "                      var modifiedSpans = [];" +
            "                     var parser = document.createElement('div');" +
            "                     parser.innerHTML = textSplit[idxTxt];" +
            "                     var ttmlSpanList = parser.getElementsByTagName('span');" +
            "                     if((undefined != ttmlSpanList) && (0 != ttmlSpanList.length)) {" +
            "                         for (var idxSpan=0; idxSpan < ttmlSpanList.length; idxSpan++) {" +
            "                             var ttmlSpan = ttmlSpanList[idxSpan];" +
            "                              if((ttmlSpan.attributes != undefined) && (0!= ttmlSpan.attributes.length )) {" +
            "                                 var spanAttributes = subtitleTtmParseStyleAttributes(ttmlSpan);" +
            "                                 var newSpanAttributes = {};" +
            "                                 if(spanAttributes['style']!=undefined) {" +
            "                                     if(allStyles[spanAttributes['style']]!=undefined) {" +
            "                                         for(var spanAttr in allStyles[spanAttributes['style']]) {" +
            "                                             if (" +
            "                                                 (spanAttr != 'justify-content')" +
            "                                                 && (spanAttr != 'width')" +
            "                                                 && (spanAttr != 'height')" +
            "                                                 && (spanAttr != 'line-height')" +
            "                                                 && (spanAttr != 'opacity')" +
            "                                                 && (spanAttr != 'top')" +
            "                                                 && (spanAttr != 'left')" +
            "                                                 && (spanAttr != 'overflow')" +
            "                                                 && (spanAttr != 'padding')" +
            "                                                 && (spanAttr != 'align-content')" +
            "                                                 && (spanAttr != 'align-items')" +
            "                                                 && (spanAttr != '-webkit-writing-mode')" +
            "                                                 && (spanAttr != '-webkit-text-orientation')" +
            "                                                 && (spanAttr != 'z-index')" +
            "                                             ) {" +
            "                                                 newSpanAttributes[spanAttr]=allStyles[spanAttributes['style']][spanAttr];" +
            "                                             }" +
            "                                         }" +
            "                                     }" +
            "                                 }" +
            "                                 for (var spanAttr in spanAttributes){" +
            "                                     if (spanAttr != 'style') {" +
            "                                         newSpanAttributes[spanAttr] = spanAttributes[spanAttr];" +
            "                                     }" +
            "                                 }" +
            "                                 var newSpanTxt = '';" +
            "                                 newSpanTxt = '<span style=\"';" +
            "                                 for(var newSpanAttr in newSpanAttributes) {" +
            "                                     newSpanTxt += newSpanAttr+':'+newSpanAttributes[newSpanAttr]+'; ';" +
            "                                 }" +
            "                                  newSpanTxt += '\">';" +
            "                                 textSplit[idxTxt] = newSpanTxt;" + 
            "                              }" +
            "                         }" +
            "                      }" +
            "                  }" +
            "             }" +
            "             var processTtmlText = '';" +
            "             for (var idxTxt in textSplit) {" +
            "                processTtmlText+=textSplit[idxTxt];" +
            "            }" +
            "             return processTtmlText;" +
            "        } " +
            "        function subtitleTtmlConvertRgba(initialString) {" +
            "            var rgbaSplit =  initialString.split(',');" +
            "            var alpha = parseInt(rgbaSplit[3]);" +
            "            return rgbaSplit[0]+','+rgbaSplit[1]+','+rgbaSplit[2]+','+alpha/255+')';" +
            "        } " +
            "        function subtitleTtmlConvertLengthX(initialString) {" +
            "             var convertedLength = undefined ;" +
            "             var initialLength = parseFloat(initialString);" +
            "             var unit1 = initialString.substring(initialString.length - 1, initialString.length );" +
            "             var unit2 = initialString.substring(initialString.length - 2, initialString.length );" +
            "             if(initialLength != undefined) {" +
            "                 if(unit1 == 'c') {" +
            "                     convertedLength = (initialLength * 100 / 32) + 'vw';" +
            "                 } else if (unit2 == 'px') {" +
            "                     convertedLength = (initialLength * 100 / maxVideoWidthForTTML) + 'vw';" +
            "                 } else {" +
            "                     convertedLength = initialString;" +
            "                 }" +
            "             }" +
            "             return convertedLength;" +
            "         }" +
            "         function subtitleTtmlConvertLengthInPx(initialString) {" +
            "             var convertedLength = undefined ;" +
            "             var initialLength = parseFloat(initialString);" +
            "             var unit1 = initialString.substring(initialString.length - 1, initialString.length );" +
            "             if(initialLength != undefined) {" +
            "                 if(unit1 == 'c') {" +
            "                     convertedLength = (initialLength / 15 * maxVideoWidthForTTML) + 'px';" +
            "                 } else if (unit1 == '%') {" +
            "                     convertedLength = (initialLength * maxVideoWidthForTTML / 100) + 'px';" +
            "                 } else {" +
            "                     convertedLength = initialString;" +
            "                 }" +
            "             }" +
            "             return convertedLength;" +
            "         }" +
            "         function subtitleTtmlConvertLengthY(initialString) {" +
            "             var convertedLength = undefined;" +
            "             var initialLength = parseFloat(initialString);" +
            "             var unit1 = initialString.substring(initialString.length - 1, initialString.length );" +
            "             var unit2 = initialString.substring(initialString.length - 2, initialString.length );" +
            "             if(initialLength != undefined) {" +
            "                 if(unit1 == 'c') {" +
            "                     convertedLength = (initialLength * 100 / 15) + 'vh';" +
            "                 } else if (unit2 == 'px') {" +
            "                     convertedLength = (initialLength * 100 / maxVideoHeightForTTML) + 'vh';" +
            "                 } else {" +
            "                     convertedLength = initialString;" +
            "                 }" +
            "             }" +
            "             return convertedLength;" +
            "         }" +
            "         function subtitleTtmParseStyleAttributes(box) {" +
            "            var boxElement = {};" +
            "             if(box.attributes == undefined) {" +
            "                 return boxElement;" +
            "             }" +
            "             for (var idxAttr=0;idxAttr<box.attributes.length; idxAttr++) {" +
            "                 switch(box.attributes[idxAttr].nodeName.toLowerCase()) {" +
            "                     case 'style':" +
            "                     case 'tt:style':" +
            "                         boxElement['style'] = 'style_'+box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'xml:space':" +
            "                        var spaceValueString = box.attributes[idxAttr].value;" +
            "                         if(spaceValueString.indexOf('preserve') != -1) {" +
            "                             boxElement['white-space'] = 'pre-wrap';" +
            "                         } else {" +
            "                             boxElement['white-space'] = 'normal';" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:backgroundcolor':" +
            "                     case 'backgroundcolor':" +
            "                         var colorValueString = box.attributes[idxAttr].value;" +
            "                         if(colorValueString.indexOf('rgba') != -1) {" +
            "                             boxElement['background-color'] = subtitleTtmlConvertRgba(colorValueString);" +
            "                         } else {" +
            "                             boxElement['background-color'] = colorValueString;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:color':" +
            "                     case 'color':" +
            "                         var colorValueString = box.attributes[idxAttr].value;" +
            "                         if(colorValueString.indexOf('rgba') != -1) {" +
            "                             boxElement['color'] = subtitleTtmlConvertRgba(colorValueString);" +
            "                         } else {" +
            "                             boxElement['color'] = colorValueString;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:direction':" +
            "                     case 'direction':" +
            "                         boxElement['direction'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:display':" +
            "                     case 'display':" +
            "                         if(box.attributes[idxAttr].value == 'auto') {" +
            "                             boxElement['display'] = 'block';" +
            "                         } else {" +
            "                             boxElement['display'] = box.attributes[idxAttr].value;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:displayalign':" +
            "                     case 'displayalign':" +
            "                         switch(box.attributes[idxAttr].value) {" +
            "                         case 'before':" +
            "                             boxElement['align-content'] = 'flex-start'; " +
            "                            break;" +
            "                         case 'center':" +
            "                             boxElement['align-content'] = 'center'; " +
            "                            break;" +
            "                         case 'after':" +
            "                             boxElement['align-content'] = 'flex-end'; " +
            "                            break;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:extent':" +
            "                     case 'extent':" +
            "                         var extentString=box.attributes[idxAttr].value;" +
            "                         var extentSplit=extentString.split(' ');" +
            "                         if(extentSplit.length == 2) {" +
            "                             boxElement['width'] = subtitleTtmlConvertLengthX(extentSplit[0]);" +
            "                             boxElement['height'] = subtitleTtmlConvertLengthY(extentSplit[1]);" +
            "                         }" +
            "                         if((extentSplit.length == 1) && (extentSplit[0] == 'auto')) {" +
            "                             boxElement['width'] = '100%';" +
            "                             boxElement['height'] = '100%';" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:fontfamily':" +
            "                     case 'fontfamily':" +
            "                         switch(box.attributes[idxAttr].value.toLowerCase()) {" +
            "                             case 'monospace':" +
            "                                 boxElement['font-family'] = 'monospace';" +
            "                                 break;" +
            "                             case 'sansserif':" +
            "                             case 'proportionalsansserif':" +
            "                                 boxElement['font-family'] = 'sans-serif';" +
            "                                 break;" +
            "                             case 'serif':" +
            "                             case 'proportionalserif':" +
            "                                 boxElement['font-family'] = 'serif';" +
            "                                 break;" +
            "                             case 'monospacesansserif':" +
            "                                 boxElement['font-family'] = 'sans-serif,monospace';" +
            "                                 break;" +
            "                             case 'monospaceserif':" +
            "                                 boxElement['font-family'] = 'serif,monospace';" +
            "                                 break;" +
            "                             case 'default':" +
            "                                 boxElement['font-family'] = 'initial';" +
            "                                 break;" +
            "                             default:" + 
            "                         boxElement['font-family'] = box.attributes[idxAttr].value;" +
            "                                 break;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:fontsize':" +
            "                     case 'fontsize':" +
            "                         var fontSizeString = box.attributes[idxAttr].value;" +
            "                         var fontSizeSplit = fontSizeString.split(' ');" +
            "                         boxElement['font-size'] = subtitleTtmlConvertLengthY(fontSizeSplit[0]);" +
            "                     break;" +
            "                     case 'tts:fontstyle':" +
            "                     case 'fontstyle':" +
            "                         boxElement['font-style'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:fontweight':" +
            "                     case 'fontweight':" +
            "                         boxElement['font-weight'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:lineheight':" +
            "                     case 'lineheight':" +
            "                         boxElement['line-height'] = subtitleTtmlConvertLengthY(box.attributes[idxAttr].value);" +
            "                     break;" +
            "                     case 'tts:opacity':" +
            "                     case 'opacity':" +
            "                         boxElement['opacity'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:origin':" +
            "                     case 'origin':" +
            "                         var originString=box.attributes[idxAttr].value;" +
            "                         var originSplit=originString.split(' ');" +
            "                         if(originSplit.length == 2) {" +
            "                             boxElement['left'] = subtitleTtmlConvertLengthX(originSplit[0]);" +
            "                             boxElement['top'] = subtitleTtmlConvertLengthY(originSplit[1]);" +
            "                         }" +
            "                         if(originSplit.length == 1 && originSplit[0]=='auto') {" +
            "                             boxElement['left'] = '0%';" +
            "                             boxElement['top'] = '0%';" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:overflow':" +
            "                     case 'overflow':" +
            "                         boxElement['overflow'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:padding':" +
            "                     case 'padding':" +
            "                         var paddingString = box.attributes[idxAttr].value;" +
            "                         var paddingSplit = paddingString.split(' ');" +
            "                         if (paddingSplit.length == 1) {" +
            "                             boxElement['padding'] = subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[0]);" +
            "                         } else if (paddingSplit.length == 2) {" +
            "                             boxElement['padding'] = subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[1])+' '" +
            "                             + subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[1]);" +
            "                         } else if (paddingSplit.length == 3) {" +
            "                             boxElement['padding'] = subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[1])+' '" +
            "                             + subtitleTtmlConvertLengthY(paddingSplit[2])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[1]);" +
            "                         } else if (paddingSplit.length == 4) {" +
            "                             boxElement['padding'] = subtitleTtmlConvertLengthY(paddingSplit[0])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[1])+' '" +
            "                             + subtitleTtmlConvertLengthY(paddingSplit[2])+' '" +
            "                             + subtitleTtmlConvertLengthX(paddingSplit[3]);" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:showbackground':" +
            "                     case 'showbackground':" +
            "                         boxElement['show-background'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:textalign':" +
            "                     case 'textalign':" +
            "                         switch(box.attributes[idxAttr].value.toLowerCase()) {" +
            "                             case 'left':" +
            "                             case 'start': " +
            "                            boxElement['justify-content'] = 'flex-start'; " +
            "                            boxElement['text-align'] = '-webkit-left';" +
            "                             break;" +
            "                             case 'center': " +
            "                            boxElement['justify-content'] = 'center'; " +
            "                            boxElement['text-align'] = '-webkit-center';" +
            "                             break;" +
            "                             case 'right':" +
            "                             case 'end': " +
            "                            boxElement['justify-content'] = 'flex-end'; " +
            "                            boxElement['text-align'] = '-webkit-right';" +
            "                             break;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:textdecoration':" +
            "                     case 'textdecoration':" +
            "                         var decorationList = box.attributes[idxAttr].value.toLowerCase().split(' ');" +
            "                         for (var idxDecoration in decorationList) {" +
            "                             switch(decorationList[idxDecoration]) {" +
            "                                 case 'linethrough':" +
            "                                     decorationList[idxDecoration] = 'line-through';" +
            "                                     break;" +
            "                                 case 'overline':" +
            "                                     decorationList[idxDecoration] = 'overline';" +
            "                                     break;" +
            "                                 case 'underline':" +
            "                                     decorationList[idxDecoration] = 'underline';" +
            "                                     break;" +
            "                                 case 'nounderline':" +
            "                                 case 'nolinethrough':" +
            "                                 case 'nooverline':" +
            "                                     decorationList[idxDecoration] = 'skip';" +
            "                                     break;" +
            "                             }" +
            "                         }" +
            "                         var decorationListString = '';" +
            "                         for (var idxDecoration in decorationList) {" +
            "                             if(decorationList[idxDecoration] != 'skip') {" +
            "                                 decorationListString += decorationList[idxDecoration] + ' ';" +
            "                             }" +
            "                         }" +
            "                         boxElement['text-decoration'] = decorationListString;" +
            "                     break;" +
            "                     case 'tts:textoutline':" +
            "                     case 'textoutline':" +
            "                     var fontColor = box.attributes['tts:color'] ? box.attributes['tts:color'].value.toLowerCase() : 'white';" +
            "                    var outlineList = box.attributes[idxAttr].value.toLowerCase().split(\" \");" +
            "                    var thickness = null;" +
            "                    var color = null;" +
            "                    var radius = null;" +
            "                    if ((outlineList.length == 1) && (outlineList[0] != 'none')) {" +
            "                        color = fontColor;" +
            "                        thickness = parseInt(this.subtitleTtmlConvertLengthInPx(outlineList[0]));" +
            "                        radius = 0;" +
            "                    }" +
            "                    if (outlineList.length == 2) {" +
            "                        var stringTest = outlineList[0];" +
            "                        if ((stringTest.indexOf(\"#\") != -1) ||" +
            "                            (stringTest.indexOf(\"rgb\") != -1) ||" +
            "                            (stringTest.indexOf(\"transparent\") != -1) ||" +
            "                            (stringTest.indexOf(\"black\") != -1) ||" +
            "                            (stringTest.indexOf(\"silver\") != -1) ||" +
            "                            (stringTest.indexOf(\"gray\") != -1) ||" +
            "                            (stringTest.indexOf(\"white\") != -1) ||" +
            "                            (stringTest.indexOf(\"maroon\") != -1) ||" +
            "                            (stringTest.indexOf(\"red\") != -1) ||" +
            "                            (stringTest.indexOf(\"purple\") != -1) ||" +
            "                            (stringTest.indexOf(\"fuchsia\") != -1) ||" +
            "                            (stringTest.indexOf(\"magenta\") != -1) ||" +
            "                            (stringTest.indexOf(\"green\") != -1) ||" +
            "                            (stringTest.indexOf(\"lime\") != -1) ||" +
            "                            (stringTest.indexOf(\"olive\") != -1) ||" +
            "                            (stringTest.indexOf(\"yellow\") != -1) ||" +
            "                            (stringTest.indexOf(\"navy\") != -1) ||" +
            "                            (stringTest.indexOf(\"blue\") != -1) ||" +
            "                            (stringTest.indexOf(\"teal\") != -1) ||" +
            "                            (stringTest.indexOf(\"aqua\") != -1) ||" +
            "                            (stringTest.indexOf(\"cyan\") != -1)) {" +
            "                            color = outlineList[0];" +
            "                            thickness = parseInt(this.subtitleTtmlConvertLengthInPx(outlineList[1]));" +
            "                            radius = 0;" +
            "                        } else {" +
            "                            color = fontColor;" +
            "                            thickness = parseInt(this.subtitleTtmlConvertLengthInPx(outlineList[0]));" +
            "                            radius = parseInt(this.subtitleTtmlConvertLengthInPx(outlineList[1]));" +
            "                        }" +
            "                    }" +
            "                    if (outlineList.length == 3) {" +
            "                        var color = outlineList[0];" +
            "                        var thicknessStr = this.subtitleTtmlConvertLengthY(outlineList[1]);" +
            "                        var thickness = parseInt(thicknessStr);" +
            "                        var radius = parseInt(this.subtitleTtmlConvertLengthY(outlineList[2]));" +
            "                        if ( !thicknessStr.includes('px') && !thicknessStr.includes('0vh')) {" +
            "                             thickness = 2;" +
            "                        }" +
            "                     }" +
            "                    thickness = Math.max(thickness * 0.5,0.2);" +
            "                    radius = radius * 0.5;" +
            "                    var step = 0.2;" +
            "                    var nbsteps = Math.floor((thickness) / step);" +
            "                    var reminder = nbsteps - ((thickness) / step);" +
            "                    var s = [];" +
            "                    " +
            "                    for (var si = 0; si < nbsteps; si++) {" +
            "                      var w = step * (si + 1);" +
            "                      var b = Math.max(0.6 * thickness, radius);" +
            "                      var step_str = color + ' ' + w + 'px ' + '0px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px ' + '0px ' + b + 'px,' ;" +
            "                      step_str += color + ' 0px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' 0px -' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' ' + w + 'px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' ' + w + 'px -' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px -' + w + 'px ' + b + 'px' ;" +
            "                      s.push(step_str);" +
            "                    }" +
            "                    " +
            "                    if (reminder !== 0) {" +
            "                      var w = thickness;" +
            "                      var b = Math.max(0.6 * thickness, radius);" +
            "                      var step_str = color + ' ' + w + 'px ' + '0px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px ' + '0px ' + b + 'px,' ;" +
            "                      step_str += color + ' 0px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' 0px -' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' ' + w + 'px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px ' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' ' + w + 'px -' + w + 'px ' + b + 'px,' ;" +
            "                      step_str += color + ' -' + w + 'px -' + w + 'px ' + b + 'px' ;" +
            "                      s.push(step_str)" +
            "                    }" +
            "                    boxElement['text-shadow'] = s.join(',');" +
            "                    break;" +
            "                     case 'tts:unicodebidi':" +
            "                     case 'unicodebidi':" +
            "                         switch(box.attributes[idxAttr].value.toLowerCase()) {" +
            "                             case 'embed':" +
            "                                 boxElement['unicode-bidi'] = 'embed';" +
            "                                 break;" +
            "                             case 'normal':" +
            "                                 boxElement['unicode-bidi'] = 'normal';" +
            "                                 break;" +
            "                             case 'bidioverride':" +
            "                                 boxElement['unicode-bidi'] = 'bidi-override';" +
            "                                 break;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:visibility':" +
            "                     case 'visibility':" +
            "                         boxElement['visibility'] = box.attributes[idxAttr].value;" +
            "                     break;" +
            "                     case 'tts:wrapoption':" +
            "                     case 'wrapoption':" +
            "                         if(box.attributes[idxAttr].value.toLowerCase() == 'wrap') {" +
            "                             boxElement['white-space'] = 'normal';" +
            "                         }" +
            "                         if(box.attributes[idxAttr].value.toLowerCase() == 'nowrap') {" +
            "                             boxElement['white-space'] = 'nowrap';" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:writingmode':" +
            "                     case 'writingmode':" +
            "                         switch(box.attributes[idxAttr].value.toLowerCase()){" +
            "                             case 'tb':" +
            "                             case 'tbrl':" +
            "                                 boxElement['-webkit-writing-mode'] = 'vertical-rl';" +
            "                                 boxElement['-webkit-text-orientation'] = 'upright';" +
            "                                 break;" +
            "                             case 'tblr':" +
            "                                 boxElement['-webkit-writing-mode'] = 'vertical-lr';" +
            "                                 boxElement['-webkit-text-orientation'] = 'upright';" +
            "                                 break;" +
            "                             case 'rl':" +
            "                             case 'rltb':" +
            "                                 boxElement['direction'] = 'rtl';" +
            "                                 boxElement['unicode-bidi'] = 'bidi-override';" +
            "                                 break;" +
            "                         }" +
            "                     break;" +
            "                     case 'tts:zindex':" +
            "                     case 'zindex':" +
            "                         if(box.attributes[idxAttr].value == 'auto'){" +
            "                             boxElement['z-index'] = 'initial';" +
            "                         } else {" +
            "                         boxElement['z-index'] = box.attributes[idxAttr].value;" +
            "                         }" +
            "                     break;" +
            "                 }" +
            "             }" +
            "             return boxElement;" +
            "         }" +
            "         function subtitleTtmlAppendStyle(styles,styleName,style) {" +
            "             var styleElements = styles[styleName];" +
            "             if(undefined != styleElements) {" +
            "                 if (styleElements.style != undefined) {" +
            "                     subtitleTtmlAppendStyle(styles,styleElements.style,style);" +
            "                 }" +
            "                 for (var idxStyle in styleElements) {" +
            "                     if(idxStyle != 'style') {" +
            "                         var localStyleValue = styleElements[idxStyle];" +
            "                         style[idxStyle]=localStyleValue;" +
            "                     }" +
            "                 }" +
            "             }" +
            "         }" +
            "         function subtitleTtmlStyleComputing(ttmlInputBuffer) {" +
            "             var returnedStyles = {};" +
            "             var computedStyleRegion = {};" +
            "             var computedStyleBody = {};" +
            "             var computedStyleDiv = {};" +
            "             var computedStyleP = {};" +
            "             var computedStyleStringRegion = '';" +
            "             var computedStyleStringBody = '';" +
            "             var computedStyleStringDiv = '';" +
            "             var computedStyleStringP = '';" +
            "             var regions = [];" +
            "             var stylesRegion = [];" +
            "             var finalRegionId = undefined;" +
            "             var finalStyleId = undefined;" +
            "             var regionSuffixAdded = false;" +
            "             var parser = document.createElement('div');" +
            "             var processedTtmlInputBuffer = ttmlInputBuffer.replace(/<style /g,'<sqp_style ');" +
            "             parser.innerHTML = processedTtmlInputBuffer;" +
            "             var ttmlStylings = parser.getElementsByTagName('ttml_styling');" +
            "             returnedStyles.regionId = 'anonymous';" +
            "             if( (ttmlStylings != undefined) && (1 == ttmlStylings.length)) {" +
            "                 if( (ttmlStylings[0].attributes != undefined) && (0 != ttmlStylings[0].attributes.length)) {" +
            "                     var idRegion = ttmlStylings[0].getAttribute('regionId');" +
            "                     if (idRegion != undefined && idRegion != '') {" +
            "                         finalRegionId = idRegion;" +
            "                         returnedStyles.regionId = finalRegionId;" +
            "                     }" +
            "                 }" +
            "                 var ttmlStylesBody = parser.getElementsByTagName('styles_body');" +
            "                 var ttmlStylesDiv = parser.getElementsByTagName('styles_div');" +
            "                 var ttmlStylesP = parser.getElementsByTagName('styles_p');" +
            "                 var ttmlLayoutBuffer = '';" +
            "                 var ttmlStylingBuffer = '';" +
            "                 if (parser.getElementsByTagName('layout')[0] != undefined) {" +
            "                     ttmlLayoutBuffer = parser.getElementsByTagName('layout')[0].innerHTML;" +
            "                 }" +
            "                 if (parser.getElementsByTagName('styling')[0] != undefined) {" +
            "                     ttmlStylingBuffer = parser.getElementsByTagName('styling')[0].innerHTML;" +
            "                 }" +
            "                 if ( 0 != ttmlLayoutBuffer.length ) {" +
            "                     var parser = document.createElement('div');" +
            "                     parser.innerHTML = ttmlLayoutBuffer;" +
            "                     var ttmlRegionList = parser.getElementsByTagName('region');" +
            "                     if((undefined != ttmlRegionList) && (0 != ttmlRegionList.length)) {" +
            "                         for (var idxRegion=0; idxRegion < ttmlRegionList.length; idxRegion++) {" +
            "                             var ttmlRegion = ttmlRegionList[idxRegion];" +
            "                             if( (ttmlRegion.attributes != undefined) && (0!= ttmlRegion.attributes.length ) ) {" +
            "                                 var id = ttmlRegion.getAttribute('xml:id');" +
            "                                 if((id != null) || (id != '')) {" +
            "                                     var regionElement = subtitleTtmParseStyleAttributes(ttmlRegion);" +
            "                                     regions['region_'+id]=regionElement;" +
            "                                 }" +
            "                             }" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 if ( 0 != ttmlStylingBuffer.length ) {" +
            "                     var parser = document.createElement('div');" +
            "                     parser.innerHTML = ttmlStylingBuffer;" +
            "                     var ttmlStylingList = parser.getElementsByTagName('sqp_style');" +
            "                     if((undefined != ttmlStylingList) && (0 != ttmlStylingList.length)) {" +
            "                         for (var idxStyle=0; idxStyle < ttmlStylingList.length; idxStyle++) {" +
            "                             var ttmlStyle = ttmlStylingList[idxStyle];" +
            "                             if((ttmlStyle.attributes.length != undefined) && ( 0!= ttmlStyle.attributes.length )) {" +
            "                                 var id = ttmlStyle.getAttribute('xml:id');" +
            "                                 if((id != null) || (id != '')) {" +
            "                                     var styleElement = subtitleTtmParseStyleAttributes(ttmlStyle);" +
            "                                     stylesRegion['style_'+id]=styleElement;" +
            "                                 }" +
            "                             }" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 if(undefined != finalRegionId) {" +
            "                     var regionElements = regions[finalRegionId];" +
            "                     if(undefined != regionElements.style) {" +
            "                         subtitleTtmlAppendStyle(stylesRegion,regionElements.style,computedStyleRegion);" +
            "                     }" +
            "                     for(var idxStyle in regionElements) {" +
            "                         if(idxStyle != 'style') {" +
            "                             var localStyleValue = regionElements[idxStyle];" +
            "                             computedStyleRegion[idxStyle]=localStyleValue;" +
            "                         }" +
            "                         if((idxStyle == 'style') && (undefined == finalStyleId)) {" +
            "                             finalStyleId = regionElements[idxStyle];" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 if(undefined != finalStyleId) {" +
            "                     subtitleTtmlAppendStyle(stylesRegion,finalStyleId,computedStyleRegion);" +
            "                 }" +
            "                 if ( 1 == ttmlStylesBody.length ) {" +
            "                     if( (ttmlStylesBody[0].attributes != undefined) && ( 0!= ttmlStylesBody[0].attributes.length )) {" +
            "                         var styleElement = subtitleTtmParseStyleAttributes(ttmlStylesBody[0]);" +
            "                         for(var idxStyle in styleElement) {" +
            "                             if(idxStyle != 'style') {" +
            "                                 var localStyleValue = styleElement[idxStyle];" +
            "                                 computedStyleBody[idxStyle]=localStyleValue;" +
            "                             }" +
            "                             if((idxStyle == 'style') && (stylesRegion!=undefined)) {" +
            "                                 this.subtitleTtmlAppendStyle(stylesRegion,styleElement[idxStyle],computedStyleBody);" +
            "                             }" +
            "                         }" +
            "                     }" +
            // Layout related properties are moved up to the region div
            "                     for(var idxStyle in computedStyleBody) {" +
            "                         if (idxStyle == 'left'" + 
            "                         || idxStyle == 'top'" +
            "                         || idxStyle == 'width'" +
            "                         || idxStyle == 'height'" +
            "                         || idxStyle == 'opacity'" +
            "                         || idxStyle == 'overflow'" + 
            "                         || idxStyle == 'padding'" +
            "                         || idxStyle == 'justify-content'" +
            "                         || idxStyle == 'align-content'" +
            "                         || idxStyle == 'align-items'" +
            "                         || idxStyle == 'z-index'" +
            "                         || idxStyle == '-webkit-writing-mode'" +
            "                         || idxStyle == '-webkit-text-orientation') {" +
            "                             computedStyleRegion[idxStyle] = computedStyleBody[idxStyle];" +
            "                         } else {" +
            "                             computedStyleStringBody += idxStyle+':'+computedStyleBody[idxStyle]+';';" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 if ( 1 == ttmlStylesDiv.length ) {" +
            "                     if( (ttmlStylesDiv[0].attributes != undefined) && ( 0!= ttmlStylesDiv[0].attributes.length )) {" +
            "                         var styleElement = subtitleTtmParseStyleAttributes(ttmlStylesDiv[0]);" +
            "                         for(var idxStyle in styleElement) {" +
            "                             if(idxStyle != 'style') {" +
            "                                 var localStyleValue = styleElement[idxStyle];" +
            "                                 computedStyleDiv[idxStyle]=localStyleValue;" +
            "                             }" +
            "                             if((idxStyle == 'style') && (stylesRegion!=undefined)) {" +
            "                                 this.subtitleTtmlAppendStyle(stylesRegion,styleElement[idxStyle],computedStyleDiv);" +
            "                             }" +
            "                         }" +
            "                     }" +
            "                     for(var idxStyle in computedStyleDiv) {" +
            "                         if (idxStyle == 'left'" + 
            "                         || idxStyle == 'top'" +
            "                         || idxStyle == 'width'" +
            "                         || idxStyle == 'height'" +
            "                         || idxStyle == 'opacity'" +
            "                         || idxStyle == 'overflow'" +
            "                         || idxStyle == 'padding'" +
            "                         || idxStyle == 'justify-content'" +
            "                         || idxStyle == 'align-content'" +
            "                         || idxStyle == 'align-items'" +
            "                         || idxStyle == 'z-index'" +
            "                         || idxStyle == '-webkit-writing-mode'" +
            "                         || idxStyle == '-webkit-text-orientation') {" +
            "                             computedStyleRegion[idxStyle] = computedStyleDiv[idxStyle];" +
            "                         } else {" +
            "                             computedStyleStringDiv += idxStyle+':'+computedStyleDiv[idxStyle]+';';" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 if( 1 == ttmlStylesP.length ) {" +
            "                     if( (ttmlStylesP[0].attributes != undefined) && (0!= ttmlStylesP[0].attributes.length )) {" +
            "                         var styleElement = subtitleTtmParseStyleAttributes(ttmlStylesP[0]);" +
            "                         for(var idxStyle in styleElement) {" +
            "                             if(idxStyle != 'style') {" +
            "                                 var localStyleValue = styleElement[idxStyle];" +
            "                                 computedStyleP[idxStyle]=localStyleValue;" +
            "                             }" +
            "                             if((idxStyle == 'style') && (stylesRegion!=undefined)) {" +
            "                                 this.subtitleTtmlAppendStyle(stylesRegion,styleElement[idxStyle],computedStyleP);" +
            "                             }" +
            "                         }" +
            "                     }" +
            "                     for(var idxStyle in computedStyleP) {" +
            "                         if (idxStyle == 'left'" + 
            "                         || idxStyle == 'top'" +
            "                         || idxStyle == 'width'" +
            "                         || idxStyle == 'height'" +
            "                         || idxStyle == 'opacity'" +
            "                         || idxStyle == 'overflow'" +
            "                         || idxStyle == 'padding'" +
            "                         || idxStyle == 'justify-content'" +
            "                         || idxStyle == 'align-content'" +
            "                         || idxStyle == 'align-items'" +
            "                         || idxStyle == 'z-index'" +
            "                         || idxStyle == '-webkit-writing-mode'" +
            "                         || idxStyle == '-webkit-text-orientation') {" +
            "                             computedStyleRegion[idxStyle] = computedStyleP[idxStyle];" +
            "                         } else {" +
            "                             computedStyleStringP += idxStyle+':'+computedStyleP[idxStyle]+';';" +
            "                         }" +
            "                     }" +
            "                 }" +
            "                 for(var idxStyle in computedStyleRegion) {" +
            "                     computedStyleStringRegion += idxStyle+':'+computedStyleRegion[idxStyle]+';';" +
            "                 }" +
            "                 returnedStyles.regionStyles = computedStyleStringRegion;" +
            "                 returnedStyles.bodyStyles = computedStyleStringBody;" +
            "                 returnedStyles.divStyles = computedStyleStringDiv;" +
            "                 returnedStyles.pStyles = computedStyleStringP;" +
            "                 returnedStyles.retrievedStyles = stylesRegion;" +
            "             }" +
            "             return returnedStyles;" +
            "         }" +
            "         function formatTextForHTMLDisplay(str,is_xhtml) {" +
            "             var breakTag = (is_xhtml || typeof is_xhtml === 'undefined') ? '<br />' : '<br>';" +
            "             return (str + '').replace(/([^>\\r\\n]?)(\\r\\n|\\n\\r|\\r|\\n)/g, '$1' + breakTag + '$2');" +
            "         }" +
            "         function newTtmlSubtitle(subId,subtitleText,ttmlStylingBuffer,classes) {" +
            "             var subDiv = document.getElementById('sub-' + subId);" +
            "             if (!subDiv) {" +
            "                 subDiv = document.createElement('div');" +
            "             }" +
            "             subDiv.className = 'subdiv';" +
            "             subDiv.id = 'sub-' + subId;" +
            "             var stylesToApply = subtitleTtmlStyleComputing(ttmlStylingBuffer);" +
            "             var regionId = stylesToApply.regionId;" +
            "             var regionDiv = document.getElementById('region-' + regionId);" +
            "             if (!regionDiv) {" +
            "                 regionDiv = document.createElement('div');" +
            "             }" +
            "             regionDiv.className = 'regiondiv';" +
            "             if(classes) { regionDiv.className += ' ' + classes; }" +
            "             regionDiv.id = 'region-' + regionId;" +
            "             regionDiv.style.cssText = stylesToApply.regionStyles;" +
            "             subDiv.style.cssText = '';" +
            "             var processedSubtitleText = subtitleTtmlStyleProcessSpan(subtitleText,stylesToApply.retrievedStyles);" +
            "             var theInnerHtml = '<div class=\"sqp-ttml-inner-body\" ';" +
            "             if (stylesToApply.bodyStyles != '') {" +
            "                 theInnerHtml +='style=\"'+stylesToApply.bodyStyles+'\" ';" +
            "             }" +
            "             theInnerHtml += '><div class=\"sqp-ttml-inner-div\" ';" +
            "             if (stylesToApply.divStyles != '') {" +
            "                 theInnerHtml +='style=\"'+stylesToApply.divStyles+'\" ';" +
            "             }" +
            "             theInnerHtml +='><div class=\"sqp-ttml-inner-p\" ';" +
            "             if (stylesToApply.pStyles != '') {" +
            "                 theInnerHtml += 'style=\"'+stylesToApply.pStyles+'\" ';" +
            "             }" +
            "             theInnerHtml += '>'+processedSubtitleText+'</div></div></div>';" +
            "             subDiv.innerHTML = theInnerHtml;" +
            "             document.getElementById('subtitles').style.fontSize = '6.66vh';" +
            "             var prevSubDiv = document.getElementById('sub-' + subId);" +
            "             var container = document.getElementById('subtitles');" +
            "             if ((null == prevSubDiv) || (prevSubDiv.parentNode.id != regionDiv.id)) {" +
            "                 if (null != prevSubDiv) {" +
            "                     var regionNode = prevSubDiv.parentNode;" +
            "                     regionNode.removeChild(prevSubDiv);" +
            "                     if ((!regionNode.hasChildNodes()) && (regionNode != container)) {" +
            "                       regionNode.parentNode.removeChild(regionNode);" +
            "                     }" +
            "                 }" +
            "                 regionDiv.appendChild(subDiv);" +
            "                 container.appendChild(regionDiv);" +
            "             }" +
            "             setUIOnTop();" +
            "        }" +
            "        function onAdBannerBegin(bannerId,mediaUri,mimeType,width,height,expandedWidth,expandedHeight,scalable,closable,maintainAspectRatio) {" +
            "            var prevBannerDiv = document.getElementById('banner-' + bannerId);" +
            "            var bannerDiv = prevBannerDiv;" +
            "            if (!bannerDiv) {" +
            "                bannerDiv = document.createElement('div');" +
            "            }" +
            "            bannerDiv.className = 'sqp-banner-text';" +
            "            bannerDiv.id = 'banner-'+ bannerId;" +
            "            bannerDiv.onclick = function() {" +
            "               console.log('OnBanner click');" +
            "            };" +
            "            var subBannerDiv = document.createElement('div');" +
            "            var subBannerStyle = 'display:inline-block; position:relative;';" +
            "            var imgElement = '';" +
            "            var imgStyle = '';" +
            "            if ((width == -1) && (height == -1)) {" +
            "                bannerDiv.style.top = '0px';" +
            "                bannerDiv.style.left = '0px';" +
            "                bannerDiv.style.width = '100%';" +
            "                bannerDiv.style.height = '100%';" +
            "                bannerDiv.style.background = 'black';" +
            "                subBannerStyle += 'width:100%; height:100%;'" +
            "            }" +
            "            else if (scalable) {" +
            "                if (expandedWidth > width || expandedHeight > height) {" +
            "                    if (maintainAspectRatio) {" +
            "                        var finalWidth = width;" +
            "                        var finalHeight = height;" +
            "                        var ratio = width / height;" +
            "                        if(expandedWidth > width) {" +
            "                            finalWidth = expandedWidth;" +
            "                            finalHeight = finalWidth / ratio;" +
            "                        } else if (expandedHeight > height) {" +
            "                            finalHeight = expandedHeight;" +
            "                            finalWidth = expandedHeight * ratio;" +
            "                        }" +
            "                        subBannerStyle += 'width:'+finalWidth+'px; height:'+finalHeight+'px;';" +
            "                    } else {" +
            "                        subBannerStyle += 'width:'+Math.max(width,expandedWidth)+'px;height:'+Math.max(height,expandedHeight)+'px;';" +
            "                    }" +
            "                } else {" +
            "                    subBannerStyle += 'width:100%; height:100%; ';" +
            "                }" +
            "            } else {" +
            "                subBannerStyle += 'width:'+width+'px; height:'+height+'px;';" +
            "            }" +
            "            subBannerDiv.style.cssText = subBannerStyle;" +
            "            if((maintainAspectRatio) && (width != - 1) && (height != -1)) {" +
            "                imgElement = '<img src=\"' + mediaUri + '\" style=\"width:100%;\"/>';" +
            "            } else {" +
            "                if (maintainAspectRatio) {" +
            "                   imgElement = '<img src=\"' + mediaUri + '\" style=\"height:100%;\"/>';" +
            "                } else {" +
            "                   imgElement = '<img src=\"' + mediaUri + '\" style=\"width:100%;height:100%;\"/>';" +
            "                }" +
            "            }" +
            "            subBannerDiv.innerHTML = imgElement;" +
            "            if (closable && !closable) {" +
            "                var closeDiv = document.createElement('div');" +
            "                closeDiv.className ='banner-close-btn';" +
            "                closeDiv.onclick = function() {" +
            "                    onAdBannerEnd(bannerId);" +
            "                };" +
            "                subBannerDiv.appendChild(closeDiv);" +
            "            }" +
            "            bannerDiv.appendChild(subBannerDiv);" +
            "            if (null == prevBannerDiv) {" +
            "                document.getElementById('banners').appendChild(bannerDiv);" +
            "            }" +
            "        }" +
            "        function onAdBannerEnd(adId) {" +
            "            var prevBannerDiv = document.getElementById('banner-' + adId);" +
            "            if (null != prevBannerDiv) {" +
            "                var regionNode = prevBannerDiv.parentNode;" +
            "                regionNode.removeChild(prevBannerDiv);" +
            "                if ((!regionNode.hasChildNodes()) && (regionNode != document.getElementById('banners'))) {" +
            "                    regionNode.parentNode.removeChild(regionNode);" +
            "                }" +
            "            }" +
            "        }" +
            "        </script>" + 
            "    </head>" +
            "    <body>" +
            "        <div class='sqp-banner-rendering' id='banners'></div> " +
            "        <div class='sqp-subtitle-rendering' id='subtitles'></div> " +
            "    </body>" +
        "</html>";
        // The page holds two absolutely positioned full-size layers: 'banners' for ads and
        // 'subtitles' for text, plus an empty style element that injectCustomStyle fills later.
        // The empty text-sub and text-sub-fileid-0 to 9 classes exist only for injected rules to
        // fill. pageLoaded is cleared here so the gated methods queue their work until
        // onPageFinished.
        pageLoaded = false;
        // Loads the HTML string directly with no base URL and default encoding. Its script defines
        // the page API: setUIOnTop, setMaxResolutionForTTML, injectCustomStyle, newSubtitle,
        // newWebVttSubtitle, newTtmlSubtitle, removeSubtitle, clearAllSubtitles, onAdBannerBegin
        // and onAdBannerEnd. Every subtitle is a div with id 'sub-' plus its id, and a later call
        // with the same id updates that div in place instead of adding a second one.
        loadDataWithBaseURL(null,html,"text/html",null,null);
    }
    
    /** Proceeds to the post-loading initialization */
    private void onPageLoaded() {
        // Set before the replay below, because setUiOnTop sends nothing while this flag is still
        // false.
        pageLoaded = true;
        // Resends the stored size. If setMaxResolution was never called, this sends 0,0, which the
        // script ignores, so its TTML conversions keep 1280 by 720.
        setMaxResolution(maxVideoWidth,maxVideoHeight);
        // Re-injects the stored CSS; a null customStyle is sent as an empty string, leaving the
        // injected style element empty.
        setCustomStyle(customStyle);
        // Because pageLoaded is now true, this sends setUIOnTop(true) or setUIOnTop(false). With
        // no subtitles on the page yet, the script only adds or removes the 'ui-up' class on the
        // subtitles container.
        setUiOnTop(uiOnTop);
        // A banner requested before the load was stored rather than shown; it is shown now.
        if(true == hasPendingAdBanner) {
            // showAdBanner always sets the script before it sets the flag, so this check passes
            // whenever the flag is set.
            if (pendingAdBannerScript != null) {
                // Runs onAdBannerBegin for the most recent queued banner. Earlier banners queued
                // during the same load were overwritten in the single slot.
                loadUrl(pendingAdBannerScript);
                // Cleared only after the script has been sent. The script field itself is kept.
                hasPendingAdBanner = false;
            }
        }
    }
    
    /** Removes all subtitles */
    protected final void clearSubtitles() {
        // The script sets the subtitles container's innerHTML to empty. This removes plain
        // subtitle divs and TTML region divs alike and leaves the banners layer untouched. The
        // call is not gated by pageLoaded.
        loadUrl("javascript:clearAllSubtitles()");
    }
    
    /** Removes the ad banner with the given id */
    protected final void endAdBanner(int adId) {
       // The id is sent as a quoted string, while showAdBanner sends it as a number. Both become
       // the same element id through 'banner-' + id; for example 7 gives 'banner-7'. The script
       // removes that div if it exists, and the banners container itself is never removed because
       // of the parent check.
       loadUrl("javascript:onAdBannerEnd('" + adId + "')");
    }

    /** Sets the video resolution used to convert TTML pixel lengths */
   protected void setMaxResolution(int width,int height) {
       // Stored first, so onPageLoaded can resend the pair even when this call arrives before the
       // page's script exists.
       maxVideoWidth = width;
       // Together with the width, this gives the script the scale for TTML lengths given in
       // pixels.
       maxVideoHeight = height;
       // The script keeps the pair only when both values are non-zero. TTML 'px' lengths then
       // become viewport units: with a width of 1280, an x length of '64px' becomes 5vw, and with
       // a height of 720, a y length of '72px' becomes 10vh. Cell units use fixed grids instead,
       // 32 columns and 15 rows: '3c' across gives 9.375vw and '2c' down gives about 13.33vh.
       // Outline thickness uses 15 as the cell divisor on the width.
       loadUrl("javascript:setMaxResolutionForTTML(" + maxVideoWidth + "," + maxVideoHeight + ")");
    }
    
    /** Escapes a value so that it can be placed inside a single-quoted JavaScript string literal */
    private static String escapeJsString(Object value) {
        // String.valueOf turns a null value into the four characters "null", which is then sent as
        // text. setCustomStyle avoids this for its argument by mapping null to an empty string
        // before calling here.
        String text = String.valueOf(value);
        // Extra capacity covers the few characters that grow when escaped without forcing an early
        // resize.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        // Works one UTF-16 char at a time; surrogate pairs pass through unchanged through the
        // default branch.
        for (int i = 0; i < text.length(); i++) {
            // Only the characters in the switch below change; everything else is copied as it
            // stands.
            char c = text.charAt(i);
            // The escapes target a JavaScript string literal delimited by single quotes, which is
            // how every caller wraps the result.
            switch (c) {
                // Each backslash is doubled so the script receives the original backslash rather
                // than the start of an escape sequence.
                case '\\': sb.append("\\\\"); break;
                // A single quote would end the literal early: "it's" is sent as it\'s, and the
                // script receives it's.
                case '\'': sb.append("\\'"); break;
                // Inside a single-quoted literal, \" yields the same double quote, so markup
                // attributes in subtitle HTML survive unchanged.
                case '"': sb.append("\\\""); break;
                // A raw newline would break the literal across lines and cause a syntax error; the
                // escape lets the script receive a real newline character.
                case '\n': sb.append("\\n"); break;
                // Same reasoning as the newline: a raw carriage return would end the literal.
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\u0025"); break;
                // U+2028 is a line terminator in JavaScript source, so a raw one inside the
                // literal could end it, just as a newline would.
                case '\u2028': sb.append("\\u2028"); break;
                // U+2029 is the paragraph separator, handled the same way as the line separator
                // above.
                case '\u2029': sb.append("\\u2029"); break;
                // Any other character is copied verbatim, including '<' and '>', so subtitle text
                // reaches the page as HTML markup.
                default: sb.append(c); break;
            }
        }
        // The result contains no unescaped single quote or line break, so it stays inside one
        // script literal.
        return sb.toString();
    }

    /** Displays a text subtitle */
    protected final void showSubtitle(int subId, DownloadHelper.Subtitle subtitle) {
        // The script finds or creates div 'sub-' plus subId with class 'subdiv', replaces its
        // inline style with subtitle.style and its innerHTML with subtitle.text, and then appends
        // subtitle.classes. A new div is added to the subtitles container, an existing one is
        // updated in place. It ends with setUIOnTop() without an argument, which re-applies the
        // current offset with no transition.
        loadUrl("javascript:newSubtitle('" + subId + "', '" + escapeJsString(subtitle.text) + "', '" + escapeJsString(subtitle.style) + "', '" + escapeJsString(subtitle.classes) + "')");
    }
    
    /** Displays a TTML subtitle */
    protected final void showTtmlSubtitle(int subId, DownloadHelper.Subtitle subtitle, String styling) {
        // The script parses styling as markup, first renaming '<style ' tags to sqp_style so that
        // HTML parsing treats them as ordinary elements with attributes. It expects exactly one
        // ttml_styling element; its regionId attribute, or 'anonymous', names the 'region-' div
        // that holds the subtitle. Region and style entries are keyed 'region_' or 'style_' plus
        // their xml:id, and the regionId is used directly as a region key. Referenced styles are
        // applied first and their own attributes override them. Layout properties from
        // styles_body, styles_div and styles_p move to the region div; the rest go inline on three
        // nested inner divs.
        loadUrl("javascript:newTtmlSubtitle('" + subId + "', '" + escapeJsString(subtitle.text) + "', '" + escapeJsString(styling) + "', '" + escapeJsString(subtitle.classes) + "')");
    }

    /** Displays a WebVtt subtitle */
    protected final void showWebVttSubtitle(int subId, DownloadHelper.Subtitle subtitle, boolean snapToLine, int line) {
        loadUrl("javascript:newWebVttSubtitle('" + subId + "', '" + escapeJsString(subtitle.text) + "', '" + escapeJsString(subtitle.style) + "', '" + escapeJsString(subtitle.classes) + "', '" + snapToLine + "', '" + line + "')");
    }
    
    /** Displays an ad banner, or keeps it until the page is loaded */
    protected final void showAdBanner(VOPlayer.AdInformation information) {
        // The ad id, sizes and flags are spliced in as bare script literals, and the two strings
        // are escaped. In the script, width and height both -1 give a full-screen black banner. A
        // scalable banner whose expanded size is larger grows to it, keeping the ratio if asked:
        // 300 by 250 expanding to a width of 600 becomes 600 by 500. A scalable banner that does
        // not expand fills 100%, and any other banner uses its fixed pixel size.
        pendingAdBannerScript = "javascript:onAdBannerBegin(" + information.adId + ", '" + escapeJsString(information.mediaUri) + "', '" + escapeJsString(information.mimeType) + "', " + information.width + ", " + information.height + ", " + information.expandedWidth + ", " + information.expandedHeight + ", " + information.scalable + ", " + information.closable + ", " + information.maintainAspectRatio + ")";
        // Before the page has loaded, the script is stored instead of sent; onPageLoaded sends it
        // once the page has finished loading.
        if(true == pageLoaded) {
            // The script field still holds this banner afterwards, but hasPendingAdBanner stays
            // false, so nothing replays it.
            loadUrl(pendingAdBannerScript);
        } else {
            // Only the flag is set here; the script already sits in pendingAdBannerScript, and a
            // later banner before the load overwrites it.
            hasPendingAdBanner = true;
        }
    }

    /** Injects a custom style sheet into the page */
    protected void setCustomStyle(String style)    {
        // Stored so onPageLoaded can inject it again; null is kept as null and turned into an
        // empty string only when sent.
        customStyle = style;
        // The script replaces the whole content of the injected style element, so each call
        // discards the previous custom CSS rather than adding to it. Rules declared there can fill
        // the empty text-sub and text-sub-fileid classes of the page.
        loadUrl("javascript:injectCustomStyle('" + (style == null ? "" : escapeJsString(style)) + "')");
    }
    
    /** Sets whether the UI controls are on top of the player, so that subtitles should be moved upwards */
    protected void setUiOnTop(boolean up) {
        // Stored even before the load, because this method sends nothing until pageLoaded is true,
        // and onPageLoaded re-sends the stored value.
        uiOnTop = up;
        // Without this gate, the call would target a page whose setUIOnTop function is not yet
        // defined.
        if(true == pageLoaded) {
            // An explicit argument makes the script animate over 0.5 seconds, while subtitle
            // updates call it without one and move instantly.
            if(true == up) {
                // Adds 'ui-up', which sets 50px of bottom padding, and shifts each region up in
                // proportion to its top. In a 500px container, a region at top 80% has rtop 400,
                // so it moves by -400 * 50 / 500 = -40px. A region at top 0 with a height of 100%
                // gets the container's margin changed instead.
                loadUrl("javascript:setUIOnTop(true)");
            } else {
                // Removes 'ui-up' and resets each region's transform to translate(0px,0px),
                // undoing the shift applied when the controls were on top.
                loadUrl("javascript:setUIOnTop(false)");
            }
        }
    }
    
    /** Hides a text subtitle */
    protected final void removeSubtitle(int subId) {
        // The id is sent unquoted, but 'sub-' + 3 gives the same element id as the quoted forms
        // used when showing the subtitle. An unknown id does nothing. If removal empties a TTML
        // region div, that region is removed as well, but the subtitles container never is.
        loadUrl("javascript:removeSubtitle(" + subId + ")");
    }

    // The following methods are kept empty so that subtitle scrolling is impossible
    @Override
    public void computeScroll() { }
    /**
     * scrollTo is ignored, so the page stays at its origin, where both layers are positioned at
     * top and left 0.
     */
    @Override
    public void scrollTo(int x, int y) { }
    /**
     * The super implementation is never called and every touch is reported as unhandled, so
     * touches are not passed into the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) { return false; }
    /**
     * Returns false without calling super, so no overscroll movement or effect is applied.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) { return false; }
}
