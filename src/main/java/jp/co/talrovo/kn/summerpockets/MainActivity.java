/*
 * Registers the three stage handlers and the listener from StageFactory on the activity, all
 * before the superclass onCreate runs.
 */
package jp.co.talrovo.kn.summerpockets;

import android.os.Bundle;

import jp.co.talrovo.kineticlib.KineticActivity;
import stage.StageFactory;

public class MainActivity extends KineticActivity
{
	@Override public void onCreate( Bundle savedInstanceState )
	{
		setStage1Handler( StageFactory.stage1( this ) );
		setStage2Handler( StageFactory.stage2( this ) );
		setStage3Handler( StageFactory.stage3( this ) );
		setListener( StageFactory.listener( this ) );
		super.onCreate( savedInstanceState );
	}
}
