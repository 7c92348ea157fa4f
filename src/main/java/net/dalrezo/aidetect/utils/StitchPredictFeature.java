/*
 * Estimates how the current camera frame overlaps a reference frame and which way the view should
 * move, using AKAZE features, ratio-tested Hamming matches and a RANSAC homography. init must run
 * first: it fixes the downscale rate, the direction thresholds, the reference features and the
 * reference rectangle. predict_impl projects that rectangle into the current frame and keeps the
 * overlap polygons of the last three frames. It then scales the newest valid polygon back to input
 * pixels and classifies its centroid against the Threshold_Range chosen by mode. predict runs
 * predict_impl on one background thread and drops calls while a frame is in progress; destroy
 * stops that thread.
 */
package net.dalrezo.aidetect.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class StitchPredictFeature {
  /**
   * Holds exactly three overlap polygons, oldest first; an empty Mat marks a frame whose projected
   * quad was rejected.
   */
  private List<Mat> last3Point = new ArrayList<>();

  /**
   * Set by predict on the caller's thread and cleared on the pool thread, hence volatile.
   */
  private volatile boolean isProcess = false;

  private AKAZE featureD = AKAZE.create();

  /**
   * Zero means not computed yet; init sets it once to imgsize divided by the longer side of the
   * first frame.
   */
  private double resizeRate = 0.0;
  private double imgsize = 400.0;

  /**
   * Hamming distance suits the binary descriptors that AKAZE produces by default.
   */
  private DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);

  private MatOfKeyPoint keypoints_last;
  private MatOfKeyPoint keypoints_cur;
  private Mat descriptor_last;
  private Mat descriptor_cur;
  private Mat lastImg;
  private Mat curImg;

  /**
   * Four corners of the downscaled reference image, filled by init; sceneCorners receives their
   * projection into the current frame.
   */
  private Mat objCorners;
  private Mat sceneCorners;
  /**
   * lastpoint is the last accepted polygon in input-image pixels. lastcenterpoint is its centroid
   * in downscaled pixels, starting at the reference image centre.
   */
  private List<Point> lastpoint;
  private Point lastcenterpoint;

  /**
   * A centroid inside left..right and up..down needs no move; crossing a bound selects a direction
   * code in predict_result.
   */
  private class Threshold_Range{
    double threshold_right = 0.0;
    double threshold_left = 0.0;
    double threshold_up = 0.0;
    double threshold_down = 0.0;
  }

  private Threshold_Range direction_right = new Threshold_Range();
  private Threshold_Range direction_left = new Threshold_Range();
  private Threshold_Range direction_up = new Threshold_Range();
  private Threshold_Range direction_down = new Threshold_Range();

  /**
   * With a single worker, predict never runs two predict_impl calls at once, so the shared Mats
   * and lists are used by one of them at a time.
   */
  private ExecutorService pool = Executors.newSingleThreadExecutor();

  public StitchPredictFeature(){
    this.keypoints_last = new MatOfKeyPoint();
    this.keypoints_cur = new MatOfKeyPoint();
    this.descriptor_last = new Mat();
    this.descriptor_cur = new Mat();
    curImg = new Mat();
    lastImg = new Mat();
    for(int i = 0; i < 3; i++)
      last3Point.add(new Mat());
  }

  /**
   * 处理图像使其需要的数据量变小
   */
  private Mat preImageprocess(Mat inputImg){
    //缩小图像
    Mat ret = new Mat();
    // An empty Size makes resize use the scale factors, so a 1920x1080 frame at rate 400/1920
    // becomes about 400x225 before conversion to grey. The input must be a BGR colour image.
    Mat img_gray = new Mat();
    Imgproc.resize(inputImg, ret, new Size(), resizeRate, resizeRate);
    Imgproc.cvtColor(ret, img_gray, Imgproc.COLOR_BGR2GRAY);
    return img_gray;
  }

  /**
   * 用初始帧初始化，保存特征相关数据
   * @param input_img
   */
  public void init(Mat input_img){
    // Only the first init computes the rate: max(1080, 1920) = 1920 gives 400 / 1920 ≈ 0.208.
    // Later init calls with other frame sizes keep that value.
    if(resizeRate == 0) {
      //size
      int scale = Math.max(input_img.rows(), input_img.cols());
      //比例
      resizeRate = imgsize / scale;
    }
    lastImg = preImageprocess(input_img);
    // Thresholds use the downscaled size, the same space as the overlap centroid they are compared
    // with.
    threshold_set(lastImg.cols(), lastImg.rows());
    //计算特征点和描述子
    featureD.detectAndCompute(lastImg, new Mat(), keypoints_last, descriptor_last);

    // Corners go in the order top-left, top-right, bottom-right, bottom-left. The edge tests in
    // predict_impl rely on this when they compare corners 0 with 1, 3 with 2, 0 with 3 and 1 with
    // 2.
    objCorners = new Mat(4, 1, CvType.CV_32FC2);
    sceneCorners = new Mat();
    float buff[] = new float[(int) (objCorners.total()*objCorners.channels())];
    objCorners.get(0, 0, buff);
    buff[0] = 0;
    buff[1] = 0;
    buff[2] = (float) lastImg.cols();
    buff[3] = 0;
    buff[4] = (float) lastImg.cols();
    buff[5] = (float) lastImg.rows();
    buff[6] = 0;
    buff[7] = (float) lastImg.rows();
    objCorners.put(0, 0, buff);

    lastpoint = new ArrayList<>();
    lastcenterpoint = new Point(0.5*(double) lastImg.cols(), 0.5*(double) lastImg.rows());

  }

  /**
   * For a 400x225 image, direction_right gives x bounds 40 to 200 and y bounds 67.5 to 157.5.
   */
  private void threshold_set(int width, int height){
    direction_right.threshold_right = (double) width * 0.5;
    direction_right.threshold_left = (double) width * 0.1;
    direction_right.threshold_up = (double) height * 0.3;
    direction_right.threshold_down = (double) height * 0.7;
    direction_left.threshold_right = (double) width * 0.9;
    direction_left.threshold_left = (double) width * 0.5;
    direction_left.threshold_up = (double) height * 0.3;
    direction_left.threshold_down = (double) height * 0.7;
    direction_up.threshold_right = (double) width * 0.7;
    direction_up.threshold_left = (double) width * 0.3;
    direction_up.threshold_up = (double) height * 0.5;
    direction_up.threshold_down = (double) height * 0.9;
    direction_down.threshold_right = (double) width * 0.7;
    direction_down.threshold_left = (double) width * 0.3;
    direction_down.threshold_up = (double) height * 0.1;
    direction_down.threshold_down = (double) height * 0.5;
  }

  /**
   * Horizontal code is 1 past the right bound, 2 left of the left bound, else 0. Vertical code is
   * 2 below the down bound, 1 above the up bound, else 0. With direction_right at 400 px wide, x =
   * 250 gives 1 and x = 30 gives 2.
   */
  private void predict_result(Point point,Result result,Threshold_Range thr){
    if (point.x > thr.threshold_right){
      result.setDirection_h(1);
    }else if(point.x < thr.threshold_left){
      result.setDirection_h(2);
    }else{
      result.setDirection_h(0);
    }
    if (point.y > thr.threshold_down){
      result.setDirection_v(2);
    }else if(point.y < thr.threshold_up){
      result.setDirection_v(1);
    }else{
      result.setDirection_v(0);
    }
    // State 1 means the centroid is inside the band on both axes; any nonzero code gives state 2.
    if (result.getDirection_h() == 0 && result.getDirection_v() == 0){
      result.setState(1);
    }else{
      result.setState(2);
    }
  }

  /**
   * The callback runs on the pool thread. isProcess is cleared only after it returns, or after
   * predict_impl throws, so a new predict is accepted only afterwards.
   */
  private class predict_thread implements Runnable{
    /**
     * This is the caller's Mat, read later on the pool thread, so it must stay unchanged until
     * get_output is called.
     */
    private Mat mimg;
    private int mmode;
    private Interface_predict inf_predict;
    private StitchPredictFeature stitchPredictFeature;
    predict_thread(Mat img,int mode,Interface_predict input, StitchPredictFeature obj){
      mimg = img;
      mmode = mode;
      inf_predict = input;
      stitchPredictFeature = obj;
    }

    @Override
    public void run() {
      try {
        Result tmp_ret = stitchPredictFeature.predict_impl(mimg,mmode);
        inf_predict.get_output(tmp_ret);
      } finally {
        // An exception from predict_impl skips get_output and stays in the Future that predict
        // discards, but the flag is still cleared so the next frame is accepted.
        isProcess = false;
      }
    }
  }

  /**
   * 在后台线程中执行预测，上一次预测未结束时忽略本次调用
   * @param img
   * @param mode
   * @param input
   */
  public void predict(Mat img, int mode, Interface_predict input){
    // A frame arriving while one is in progress is dropped without a callback, not queued.
    if (!isProcess) {
      isProcess = true;
      pool.submit(new predict_thread(img, mode, input, this));
    }
  }

  /**
   * 预测，输入图片算出预测结果，内部保存了前一张图片的特征点
   * mode = 1,2,3,4
   * @return
   */
  public Result predict_impl(Mat input_img,int mode) {
    curImg = preImageprocess(input_img);
    Result position = new Result();
    //计算特征点和描述子
    featureD.detectAndCompute(curImg, new Mat(), keypoints_cur, descriptor_cur);
    //对匹配到的特征点集合筛选
    List<MatOfDMatch> matches = new ArrayList<>();
    // The query side is the reference features from init, which this method never replaces, so
    // every frame is matched against the init frame. k = 2 supplies the runner-up for the ratio
    // test.
    matcher.knnMatch(descriptor_last, descriptor_cur, matches, 2);
    List<DMatch> goodPoints = new ArrayList<>();
    for(int i = 0; i < matches.size(); i++){
      // An entry with only one neighbour, such as when the current frame has a single descriptor,
      // cannot be ratio-tested and is skipped.
      if (matches.get(i).rows() > 1){
        DMatch[] match_arry = matches.get(i).toArray();
        // Keeps a match only if it is clearly better than the runner-up: distances 30 and 40 pass
        // because 30 < 32, while 35 and 40 fail.
        if (match_arry[0].distance < 0.8f*match_arry[1].distance) {
          goodPoints.add(match_arry[0]);
        }
      }
    }

    // 匹配特征点
    MatOfDMatch goodMatches = new MatOfDMatch();
    goodMatches.fromList(goodPoints);
    List<Point> obj = new ArrayList<>();
    List<Point> scene = new ArrayList<>();
    List<KeyPoint> objliskeypoint = keypoints_last.toList();
    List<KeyPoint> sceneliskeypoint = keypoints_cur.toList();
    // queryIdx indexes the reference keypoints and trainIdx the current ones, following the
    // argument order of knnMatch.
    for (int i = 0; i < goodPoints.size(); i++) {
      //-- Get the keypoints from the good matches
      obj.add(objliskeypoint.get(goodPoints.get(i).queryIdx).pt);
      scene.add(sceneliskeypoint.get(goodPoints.get(i).trainIdx).pt);
    }

    MatOfPoint2f objMat = new MatOfPoint2f();
    MatOfPoint2f sceneMat = new MatOfPoint2f();
    objMat.fromList(obj);
    sceneMat.fromList(scene);
    // A homography needs at least four point pairs; with fewer, the result is state 3.
    if(obj.size() >= 4 && scene.size() >=4) {
      //计算转移矩阵
      Mat h = Calib3d.findHomography(objMat, sceneMat, Calib3d.RANSAC);
      // findHomography returns an empty Mat when RANSAC finds no model; then position is returned
      // without a state set here.
      if(!h.empty()) {
        //转移矩阵*旧图片轮廓点集矩阵=新图片轮廓点集矩阵
        Core.perspectiveTransform(objCorners, sceneCorners, h);
        //当前帧相对于上一帧的偏移点集
        List<Point> scene_corners = new ArrayList<>();
        // sceneCorners now holds the reference rectangle's corners in current-frame downscaled
        // pixels, in the same corner order.
        for (int i = 0; i < sceneCorners.total(); i++) {
          scene_corners.add(new Point(sceneCorners.get(i, 0)));
        }
        Log.i("corners", "corners:" + scene_corners);
        //检测预测出来的轮廓是否正确
        MatOfPoint area_corners = new MatOfPoint();
        // A valid projection must be a convex quad. The x test requires the top and bottom edges
        // to run left to right and span more than 70% of the reference width, over 280 px for a
        // 400 px wide image.
        area_corners.fromList(scene_corners);
        //检测应该为凸轮廓
        boolean contour_test = Imgproc.isContourConvex(area_corners);
        //而且两张图片不转太多有交集
        boolean direction_test =
            (scene_corners.get(0).x < scene_corners.get(1).x - (double) lastImg.cols() * 0.7) && (scene_corners.get(3).x < scene_corners.get(2).x - (double) lastImg.cols() * 0.7);
        // The same rule applies vertically: both side edges must run downward over 70% of the
        // reference height, 157.5 px for a 225 px tall image.
        boolean direction_test_y =
            (scene_corners.get(0).y < scene_corners.get(3).y - (double) lastImg.rows() * 0.7) && (scene_corners.get(1).y < scene_corners.get(2).y - (double) lastImg.rows() * 0.7);
        if (contour_test && direction_test && direction_test_y) {
          // Receives the overlap of the reference rectangle and the projected quad, both taken in
          // the same downscaled pixel space.
          Mat intersec_points = new Mat();
          //获取两相邻帧图片相交区域轮廓的点集
          Imgproc.intersectConvexConvex(objCorners, sceneCorners, intersec_points);
          last3Point.add(intersec_points);
          // Adding and then removing the oldest entry keeps the window at three.
          last3Point.remove(0);
        } else {
          //图像预测发生异常，丢帧，不能超过3次
          last3Point.add(new Mat());
          // A rejected frame pushes an empty Mat, so an older overlap is still reused for up to
          // two rejected frames in a row. After three, the window holds no polygon.
          last3Point.remove(0);
        }
        Mat latest_intersec_points = new Mat();
        //获取最近包括当前的带有有效交集轮廓点集的上一帧的，当前帧和前3帧交集情况
        for (int i = last3Point.size() - 1; i >= 0; i--) {
          // Picks the newest non-empty entry; for a window [A, empty, empty] the overlap A is
          // reported again.
          if (!last3Point.get(i).empty()) {
            latest_intersec_points = last3Point.get(i);
            break;
          }
        }
        //存在有效交集情况 (with an area: a line or point of overlap leaves state 3)
        if (!latest_intersec_points.empty() && Imgproc.contourArea(latest_intersec_points) > 0) {
          List<Point> contoursPoint = new ArrayList<>();
          for (int i = 0; i < latest_intersec_points.total(); i++) {
            contoursPoint.add(new Point(latest_intersec_points.get(i, 0)));
          }
          //转为原图片大小的轮廓点集
          List<Point> pointList = new ArrayList<>();
          for (int i = 0; i < contoursPoint.size(); i++) {
            // Dividing by the rate restores input pixels: x = 100 at rate 0.208 becomes about 480.
            Point tmpPoint = new Point(contoursPoint.get(i).x / resizeRate, contoursPoint.get(i).y / resizeRate);
            pointList.add(tmpPoint);
          }
          position.setPolypoint(pointList);
          //多项式轮廓中心点
          Moments mon = Imgproc.moments(latest_intersec_points);
          // A zero-area polygon would make m00 zero, giving a NaN or infinite centre; it is
          // treated as no valid overlap above.
          double x = mon.m10 / mon.m00;
          // m00 is the polygon area and m10, m01 are its first moments, so these give the centroid
          // in downscaled pixels.
          double y = mon.m01 / mon.m00;
          // A centroid that moves horizontally more than 30% of the reference width from the last
          // accepted one (120 px at 400 px) is rejected. In that case the previous polygon is
          // reported and lastpoint and lastcenterpoint stay unchanged, but the direction below
          // still uses the new centroid.
          Point poly_center = new Point(x, y);
          //中心点横向偏差超过图像宽度30%则认定预测不正确
          if (Math.abs(poly_center.x - lastcenterpoint.x) > (double) lastImg.cols() * 0.3) {
            //上一帧定位坐标信息给出，未经过计算
            position.setPolypoint(lastpoint);
          } else {
            position.setPolypoint(pointList);
            // Stored in input pixels, while lastcenterpoint stays in downscaled pixels.
            lastpoint = pointList;
            lastcenterpoint = poly_center;
          }
          Threshold_Range threshold;
          // Modes 1 to 4 choose direction_right, left, up or down; any other value leaves
          // direction and state unset.
          switch (mode) {
            case 1:
              threshold = direction_right;
              predict_result(poly_center, position, threshold);
              break;
            case 2:
              threshold = direction_left;
              predict_result(poly_center, position, threshold);
              break;
            case 3:
              threshold = direction_up;
              predict_result(poly_center, position, threshold);
              break;
            case 4:
              threshold = direction_down;
              predict_result(poly_center, position, threshold);
              break;
            default:
              break;
          }
        }
        // Without a usable overlap, the Result carries no polygon or state set by this method.
        return position;
      }
    }else{
      //发生异常，无法计算
      position.setState(3);
    }
    // Reached with state 3 when fewer than four pairs matched, or with nothing set when the
    // homography was empty.
    return position;
  }

  public void destroy(){
    // shutdownNow interrupts a running prediction and drops queued ones. predict must not be
    // called afterwards, since a shut-down executor rejects new tasks.
    pool.shutdownNow();
  }

  public interface Interface_predict{
    /**
     * Called on the pool thread with each result; isProcess is still set while it runs.
     */
    void get_output(Result output);
  }

}
