package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588165654_28adac9eb8$19 implements java.lang.Runnable
{
	final net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 owner;
	
	@Override
	public final void run()
	{
		// Close the pending dialog and report that no track info could be retrieved.
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
	
	Audioplayer_1588165654_28adac9eb8$19(net.ixlerel.dev28822.app708857.Audioplayer_1588165654_28adac9eb8 arg1) {
		super();
		owner = arg1;
	}
}
