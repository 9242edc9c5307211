package atws.activity.pdf;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The strategy chart's horizontal axis (PdfChartBuilder.PerfAxis) as the lab's strategy rows draw it. */
@RunWith(RobolectricTestRunner.class)
public class PdfChartBuilderTest {

    /** Strikes 100, 150, 200 in list order (two segments, x rising): the axis is labelled at both outer ends. */
    @Test
    public void risingStrikesLabelTheAxisEnds() throws Exception {
        Class<?> segmentType = Class.forName("atws.activity.pdf.PdfChartBuilder$Segment");
        Constructor<?> segment = segmentType.getDeclaredConstructor(double.class, double.class, double.class, double.class);
        segment.setAccessible(true);
        Object segments = Array.newInstance(segmentType, 2);
        Array.set(segments, 0, segment.newInstance(100.0, 1.0, 150.0, 2.0));
        Array.set(segments, 1, segment.newInstance(150.0, 2.0, 200.0, 3.0));
        Class<?> axisType = Class.forName("atws.activity.pdf.PdfChartBuilder$PerfAxis");
        Constructor<?> axisMaker = axisType.getDeclaredConstructor(double.class, double.class);
        axisMaker.setAccessible(true);
        Object axis = axisMaker.newInstance(100.0, 200.0);
        Method draw = axisType.getDeclaredMethod("drawAxisAt", Paint.class, Canvas.class, segments.getClass(), Rect.class, int.class);
        draw.setAccessible(true);

        List<String> labels = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        Paint paint = new Paint();
        paint.setTextSize(20);
        draw.invoke(axis, paint, canvas, segments, new Rect(20, 0, 380, 200), 400);
        assertTrue(labels.toString(), labels.contains("100") && labels.contains("200"));
    }
}
