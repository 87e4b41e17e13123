package welrenex;

/**
 * The mraid.js bridge MraidAdView injects into its WebView: a small {@code mraid} object for the
 * creative and the {@code mraidbridge} object the native side drives. mraid.close() calls the
 * MraidInterface MraidAdView registers, when there is one. Commands go to the native
 * side as mraid:// navigations, which MraidAdView's WebViewClient handles (close, open?url=,
 * expand, resize?width=&height=&offsetX=&offsetY=&customClosePosition=&allowOffscreen=,
 * playVideo?uri=, useCustomClose?...); the native side reports state changes through
 * {@code mraidbridge.setState(state)}. The bridge moves from "loading" to "default" and fires
 * "ready" once the page has loaded.
 */
public final class MraidBridgeScript {

	/**
	 * Never instantiated; only the SCRIPT constant is used.
	 */
	private MraidBridgeScript() {
	}

	/**
	 * The script returns at once if both objects already exist, so injecting it twice keeps the
	 * first state. Listener lists are copied before firing, so a listener that removes itself does
	 * not skip others. A throwing listener is only logged. call() leaves out undefined and null
	 * parameters and URL-encodes the rest. close() does nothing while hidden. expand works only
	 * from default or resized. setResizeProperties needs width and height and defaults the offsets
	 * to 0, the close position to top-right and allowOffscreen to true. fireReadyEvent acts only
	 * in loading, so "ready" fires once even though DOMContentLoaded and load can both call it.
	 * Setting the state to hidden also makes the ad not viewable. The whole script is one Java
	 * string, so every statement needs its own separator.
	 */
	public static final String SCRIPT = "(function(){"
			+ "if(window.mraid&&window.mraidbridge){return;}"
			+ "var state='loading',viewable=false,listeners={},customClose=false,placementType='interstitial';"
			+ "var expandProperties={width:-1,height:-1,useCustomClose:false,isModal:true};"
			+ "var resizeProperties=null;"
			+ "function fire(event,args){var l=listeners[event];if(!l){return;}l=l.slice(0);"
			+ "for(var i=0;i<l.length;i++){try{l[i].apply(null,args||[]);}catch(e){if(window.console){console.log('mraid listener error '+e);}}}}"
			+ "function call(command,params){var url='mraid://'+command;var q=[];"
			+ "for(var k in params){if(params.hasOwnProperty(k)&&params[k]!==undefined&&params[k]!==null){"
			+ "q.push(encodeURIComponent(k)+'='+encodeURIComponent(params[k]));}}"
			+ "if(q.length>0){url+='?'+q.join('&');}window.location.href=url;}"
			+ "function error(message,action){fire('error',[message,action]);}"
			+ "var mraid={"
			+ "getVersion:function(){return '2.0';},"
			+ "getState:function(){return state;},"
			+ "isViewable:function(){return viewable;},"
			+ "getPlacementType:function(){return placementType;},"
			+ "addEventListener:function(event,listener){if(!event||typeof listener!=='function'){error('invalid listener','addEventListener');return;}"
			+ "(listeners[event]=listeners[event]||[]).push(listener);},"
			+ "removeEventListener:function(event,listener){var l=listeners[event];if(!l){return;}"
			+ "if(!listener){delete listeners[event];return;}for(var i=l.length-1;i>=0;i--){if(l[i]===listener){l.splice(i,1);}}},"
			+ "open:function(url){if(!url){error('url required','open');return;}call('open',{url:url});},"
			+ "close:function(){if(state==='hidden'){return;}if(window.MraidInterface&&window.MraidInterface.close){window.MraidInterface.close();return;}window.location.href='mraid://close';},"
			+ "expand:function(url){if(state!=='default'&&state!=='resized'){error('cannot expand in state '+state,'expand');return;}"
			+ "call('expand',url?{url:url}:{});},"
			+ "resize:function(){if(!resizeProperties){error('resize properties not set','resize');return;}"
			+ "call('resize',{width:resizeProperties.width,height:resizeProperties.height,offsetX:resizeProperties.offsetX,"
			+ "offsetY:resizeProperties.offsetY,customClosePosition:resizeProperties.customClosePosition,"
			+ "allowOffscreen:resizeProperties.allowOffscreen});},"
			+ "useCustomClose:function(use){customClose=!!use;expandProperties.useCustomClose=customClose;"
			+ "call('useCustomClose',{shouldUseCustomClose:customClose});},"
			+ "getExpandProperties:function(){return expandProperties;},"
			+ "setExpandProperties:function(p){if(p){for(var k in p){if(p.hasOwnProperty(k)){expandProperties[k]=p[k];}}}},"
			+ "getResizeProperties:function(){return resizeProperties;},"
			+ "setResizeProperties:function(p){if(!p||p.width===undefined||p.height===undefined){error('width and height required','setResizeProperties');return;}"
			+ "resizeProperties={width:p.width,height:p.height,offsetX:p.offsetX||0,offsetY:p.offsetY||0,"
			+ "customClosePosition:p.customClosePosition||'top-right',allowOffscreen:p.allowOffscreen===undefined?true:!!p.allowOffscreen};},"
			+ "playVideo:function(uri){call('playVideo',{uri:uri});},"
			+ "supports:function(feature){return feature==='inlineVideo';}"
			+ "};"
			+ "var mraidbridge={"
			+ "setState:function(s){var changed=(s!==state);state=s;if(s==='hidden'){mraidbridge.setViewable(false);}if(changed){fire('stateChange',[s]);}},"
			+ "setViewable:function(v){v=!!v;if(v!==viewable){viewable=v;fire('viewableChange',[v]);}},"
			+ "setPlacementType:function(t){placementType=t;},"
			+ "fireErrorEvent:function(message,action){error(message,action);},"
			+ "fireReadyEvent:function(){if(state!=='loading'){return;}mraidbridge.setState('default');mraidbridge.setViewable(true);fire('ready');}"
			+ "};"
			+ "window.mraid=mraid;window.mraidbridge=mraidbridge;"
			+ "if(document.readyState==='complete'||document.readyState==='interactive'){setTimeout(mraidbridge.fireReadyEvent,0);}"
			+ "else{document.addEventListener('DOMContentLoaded',mraidbridge.fireReadyEvent);window.addEventListener('load',mraidbridge.fireReadyEvent);}"
			+ "})();";
}
