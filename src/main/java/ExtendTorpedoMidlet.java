import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends GM{

		AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
		Displayable originCanvas =  Display.getDisplay(this).getCurrent();
		
		public void destroyApp( boolean flag )
		{ 
			super.destroyApp(flag);
		}

		public void pauseApp()
		{
			super.pauseApp();	
		}

		public void startApp()
		{
			Displayable current = Display.getDisplay(this).getCurrent();
			// If the advert was captured as the game's screen, skip it and resume the game
			// directly.
			if(originCanvas == advSlip) { super.startApp(); return;}
			// Keep only the first game screen seen, so later resumes do not overwrite it.
			if(current != null && current != advSlip && originCanvas == null) {
				originCanvas = current;
			}
			// Show the advert screen first when it is configured as the start screen
			if(advSlip.isStartScreen()){
				Display.getDisplay(this).setCurrent(advSlip);
			}
			else super.startApp();
		}

		public void startOriginApp() {
			// With no stored game screen yet, start the game here so it creates one.
			if(originCanvas == null){
				super.startApp();		
				originCanvas = Display.getDisplay(this).getCurrent(); 			
				// Wait until the game has replaced the advert with its own screen
				while(originCanvas == advSlip){
					originCanvas = Display.getDisplay(this).getCurrent();
				}
			}
			// If the stored screen is still not visible, let the game show it again. A second
			// setCurrent of the screen already shown would pause it: the host sends its
			// hideNotify after the showNotify.
			if(!originCanvas.isShown())
			{
				super.startApp();
			}
		}
		
		public void destroyOriginApp() {
			this.destroyApp(true);
			
		}
}
