/*
 * One-shot light check for the pocket lock. A first reading above zero stops ScreenLockService,
 * while a zero reading leaves it running. The listener unregisters after either reading.
 */
package ralbetix.hint2search;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

class LightSensorListener implements SensorEventListener
{
	final HintToSearchPressed pressed;
	
	LightSensorListener(HintToSearchPressed pressed)
	{
		this.pressed = pressed;
	}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
    	Log.i(pressed.logTag, "light=" + event.values[0]);

    	if (event.values[0] > 0)
    	{
    		try
    		{
    			pressed.stopService(pressed.serviceIntent);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	
		pressed.sensorManager.unregisterListener(pressed.lightListener);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

}
