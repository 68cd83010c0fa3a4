/*
 * A modal JavaFX window gathers random data from mouse presses on moving circles. showDialog
 * builds the scene and starts a Timeline that, every 0.25 s, first reverses the directions of
 * circles touching a wall or each other and then moves every circle that has not been removed.
 * Showing the stage creates a CBioRandom sized by the circle and sector counts. Each press on a
 * circle goes to that CBioRandom, and the circle leaves the scene if the press is accepted.
 * Progress events update the bar; at 1 they store the result and hide the window, which stops the
 * animation and lets showDialog return that result.
 */
package ru.meldator.crypto.widgets.fx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.Lighting;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import ru.meldator.common.util.UTF8ResourceBundleControl;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.random.CBioRandom;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

/**
 * Окно для сбора ДЧ
 * 
 */
public final class CircleRouletteDialog
{
  private final ResourceBundle resourceBundle;

  private CBioRandom bioRandom;
  private BioRandomResult result;

  public CircleRouletteDialog()
  {
    // The bundle name is the class name plus "Messages", read through UTF8ResourceBundleControl.
    // The title, progress label and cancel label all come from it.
    this.resourceBundle = ResourceBundle.getBundle(CircleRouletteDialog.class.getName() + "Messages", new UTF8ResourceBundleControl());
    // The title field is declared further down, but instance field initializers run before the
    // constructor body, so it already exists here.
    title.set(resourceBundle.getString("title"));

    progressText = new Text(resourceBundle.getString("progress.label"));
    progressBar = new ProgressBar();

    // Verification runs only when the module is not yet marked verified. Any state other than OK,
    // and any VerificationException, is turned into a JCryptoSignatureException, so the
    // constructor fails and no dialog object exists.
    if (!VerificationProvider.isVerified("jcrypto-widgets-fx"))
    {
      try
      {
        if (VerificationProvider.verify("jcrypto-widgets-fx") != VerificationState.OK)
        {
          throw new JCryptoSignatureException("Verification failed");
        }
      }
      catch (VerificationException e)
      {
        throw new JCryptoSignatureException(e.getMessage(), e);
      }
    }    
  }

  /* === DIALOG === */

  /**
   * Заголовок диалога
   */
  private StringProperty title = new SimpleStringProperty(this, "title");

  public StringProperty titleProperty()
  {
    return title;
  }

  public String getTitle()
  {
    return title.get();
  }

  public void setTitle(String value)
  {
    title.set(value);
  }

  /* === ШИРИНА === */

  private IntegerProperty width = new SimpleIntegerProperty(800);

  /**
   * Property {@code width} переходит к диалогу.
   */
  public IntegerProperty widthProperty()
  {
    return width;
  }

  /**
   * This setter and the ones below take text and parse it with Integer.valueOf, so non-numeric
   * text throws NumberFormatException. The values are read in showDialog and createBalls, so a
   * change only affects the next showing.
   */
  public void setWidth(String width)
  {
    this.width.set(Integer.valueOf(width));
  }

  /* === ВЫСОТА === */

  private IntegerProperty height = new SimpleIntegerProperty(600);

  /**
   * Property {@code height} переходит к диалогу.
   */
  public IntegerProperty heightProperty()
  {
    return height;
  }

  public void setHeight(String height)
  {
    this.height.set(Integer.valueOf(height));
  }

  /* === КОЛИЧЕСТВО КРУГОВ === */

  private IntegerProperty circleCount = new SimpleIntegerProperty(16);

  public IntegerProperty circleCountProperty()
  {
    return circleCount;
  }

  /**
   * The same count sets how many circles are drawn and is passed to the CBioRandom constructor.
   */
  public void setCircleCount(String circleCount)
  {
    this.circleCount.set(Integer.valueOf(circleCount));
  }

  /* === РАЗМЕР КРУГОВ === */

  private IntegerProperty circleDiameter = new SimpleIntegerProperty(90);

  public IntegerProperty circleDiameterProperty()
  {
    return circleDiameter;
  }

  public void setCircleDiameter(String circleDiameter)
  {
    this.circleDiameter.set(Integer.valueOf(circleDiameter));
  }

  /* === КОЛИЧЕСТВО СЕКТОРОВ === */

  private IntegerProperty circleSectorCount = new SimpleIntegerProperty(8);

  public IntegerProperty circleSectorCountProperty()
  {
    return circleSectorCount;
  }

  public void setCircleSectorCount(String circleSectorCount)
  {
    this.circleSectorCount.set(Integer.valueOf(circleSectorCount));
  }

  /* === СКОРОСТЬ КРУГОВ === */

  private IntegerProperty circleSpeed = new SimpleIntegerProperty(250);

  public IntegerProperty circleSpeedProperty()
  {
    return circleSpeed;
  }

  /**
   * The speed is in pixels per second. With the 0.25 s tick, the default 250 gives a step of 62
   * pixels per tick, because 62.5 is truncated.
   */
  public void setCircleSpeed(String circleSpeed)
  {
    this.circleSpeed.set(Integer.valueOf(circleSpeed));
  }

  /* === СТАДИИ РАБОТЫ === */

  /**
   * Создать {@code bioRandom} и связать с ним индикатор прогресса.
   */
  private void bindStage()
  {
    // A fresh CBioRandom is built on every showing, so count changes made between calls take
    // effect.
    bioRandom = new CBioRandom(circleCount.get(), circleSectorCount.get());
    bioRandom.addPropertyChangeListener(new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        // The listener expects the new value to be a Float fraction, where 1 or more means
        // collection is complete.
        float p = ((Float)evt.getNewValue()).floatValue();

        progressBar.setProgress(p);

        if (p >= 1)
        {
          // по получении результата закрыть окно
          result = bioRandom.getResult();
          // Hiding fires onHiding, which clears bioRandom and stops the animation. It also lets
          // showAndWait in showDialog return the result just stored.
          ballsComponents.getScene().getWindow().hide();
        }
      }
    });

    // The value is shown as a whole percent, for example 0.375 becomes " 38%", since %3.0f pads to
    // three characters.
    progressText.textProperty().bind(progressBar.progressProperty().multiply(100).asString("%3.0f%%"));
    progressBar.setProgress(bioRandom.getProgress());
  }

  /**
   * Снять связь {@code bioRandom}.
   */
  private void unbindStage()
  {
    // This is called from onHiding; the next showing builds a new instance in bindStage.
    this.bioRandom = null;
  }

  /**
   * Показать диалог и дождаться окончания сбора ДЧ.
   * 
   * @param ownerWindow окно-владелец
   * @return результат или {@code null}, если диалог закрыт до окончания сбора
   */
  public BioRandomResult showDialog(Window ownerWindow)
  {
    // The result is reset so that a dialog closed early returns null instead of an earlier result.
    result = null;

    final Stage stage = new Stage(StageStyle.UTILITY);

    Button btnCancel = new Button(resourceBundle.getString("action.cancel"));
    // Controls are placed relative to the bottom-right corner. With the default 800x600, cancel
    // sits at (700,550), the bar at (490,520) and the label at (490,510).
    btnCancel.setLayoutX(width.get() - 100);
    btnCancel.setLayoutY(height.get() - 50);
    btnCancel.setOnAction(new EventHandler<ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event)
      {
        // Closing here leaves result null, so showDialog returns null.
        stage.close();
      }
    });

    progressBar.setLayoutX(width.get() - 310);
    progressBar.setLayoutY(height.get() - 80);
    progressBar.setPrefWidth(300);
    progressText.setLayoutX(width.get() - 310);
    progressText.setLayoutY(height.get() - 90);

    // The walls are 1-pixel rectangles used only as collision targets in checkForCollision. The
    // right and bottom walls lie just outside the scene, at x = width and y = height.
    topWall = new Rectangle(0, 0, width.get(), 1);
    leftWall = new Rectangle(0, 0, 1, height.get());
    rightWall = new Rectangle(width.get(), 0, 1, height.get());
    bottomWall = new Rectangle(0, height.get(), width.get(), 1);

    createBalls();

    ballsAnimation = new Timeline(new KeyFrame(duration, new EventHandler<ActionEvent>()
    {
      @Override
      public void handle(ActionEvent t)
      {
        // Directions are settled before moving, so a circle that hit something moves away from it
        // on this same tick.
        checkForCollision();

        for (BallInfo b : balls)
        {
          if (b.removed)
            continue;
          // dx and dy are magnitudes; the movingRight and movingDown flags supply the sign.
          b.centerX.setValue(b.centerX.getValue() + (b.movingRight ? b.dx.getValue() : -b.dx.getValue()));
          b.centerY.setValue(b.centerY.getValue() + (b.movingDown ? b.dy.getValue() : -b.dy.getValue()));
        }
      }
    }));
    ballsAnimation.setCycleCount(Timeline.INDEFINITE);

    // The circles are added after the fixed controls, so they are drawn on top of them.
    ballsComponents = new Group(topWall, leftWall, rightWall, bottomWall, progressText, progressBar, btnCancel);
    for (BallInfo b : balls)
      ballsComponents.getChildren().add(b.ball);
    ballsComponents.setFocusTraversable(true);
    ballsComponents.requestFocus();

    stage.titleProperty().bind(title);
    stage.setScene(new Scene(ballsComponents, width.get(), height.get(), Color.CORNSILK));
    stage.setResizable(false);
    // bioRandom is created on showing, so it exists before any circle can be pressed.
    stage.setOnShowing(new EventHandler<WindowEvent>()
    {
      @Override
      public void handle(WindowEvent t)
      {
        bindStage();
      }
    });
    stage.setOnHiding(new EventHandler<WindowEvent>()
    {
      @Override
      public void handle(WindowEvent t)
      {
        unbindStage();
        ballsAnimation.stop();
      }
    });
    // The owner and modality must be set before the stage is first shown.
    stage.initOwner(ownerWindow);
    stage.initModality(Modality.WINDOW_MODAL);

    ballsAnimation.playFromStart();
    // This blocks until the window is hidden, either by completed progress or by cancel.
    stage.showAndWait();

    return result;
  }

  /* === СИСТЕМНЫЙ === */

  private final Duration duration = Duration.seconds(0.25);

  private Timeline ballsAnimation;

  private Random random = new Random();

  private ProgressBar progressBar;

  private Text progressText;

  private Rectangle topWall;

  private Rectangle rightWall;

  private Rectangle leftWall;

  private Rectangle bottomWall;

  private Group ballsComponents;

  /**
   * Per-circle state: a position held in properties bound to the Circle center, step magnitudes,
   * direction flags, and flags for removal and for a bounce already applied in the current tick.
   */
  private class BallInfo
  {
    int id;

    /**
     * Просто говоря, кружки.
     */
    Circle ball;

    DoubleProperty centerX = new SimpleDoubleProperty();
    DoubleProperty centerY = new SimpleDoubleProperty();

    /**
     * These are defaults; createBalls overwrites both from the chosen angle.
     */
    IntegerProperty dx = new SimpleIntegerProperty((int)(circleSpeed.get() * duration.toSeconds()));
    IntegerProperty dy = new SimpleIntegerProperty((int)(circleSpeed.get() * duration.toSeconds()));

    boolean movingDown;

    boolean movingRight;

    boolean removed;

    boolean intersected;

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append(id).append(",");
      sb.append(centerX).append(",");
      sb.append(centerY).append(",");
      sb.append(movingRight).append(",");
      sb.append(movingDown).append(",");
      sb.append(dx).append(",");
      sb.append(dy);
      return sb.toString();
    }
  }

  /**
   * BallInfo does not override equals or hashCode, so entries are distinct by identity. The set's
   * iteration order decides which pair is handled first in a collision check.
   */
  private HashSet<BallInfo> balls = new HashSet<BallInfo>();

  /**
   * Заполнить набор {@code balls} кругами соответственно заданным {@code circleCount} и {@code circleDiameter}. Каждый из кругов получает случайное начальное местоположение и случайное направление движения с пиксельным шагом, зависящим от {@code circleSpeed} и
   * {@code duration}.
   */
  private void createBalls()
  {
    balls.clear();

    for (int n = 0; n < circleCount.get(); n++)
    {
      final BallInfo ball = new BallInfo();

      ball.id = n;

      // раскрашиваем круги
      Color color;

      // nextInt(5) yields 0 to 4, so one of the five named colours is picked with equal chance.
      switch (random.nextInt(5))
      {
        case 0:
          color = Color.DARKBLUE;
          break;
        case 1:
          color = Color.DARKCYAN;
          break;
        case 2:
          color = Color.DARKGOLDENROD;
          break;
        case 3:
          color = Color.DARKVIOLET;
          break;
        case 4:
          color = Color.DARKGREEN;
          break;
        default:
          color = Color.DARKKHAKI;
      }

      // The radius is half the diameter using integer division, so 90 gives 45.
      ball.ball = new Circle(circleDiameter.get() / 2, color);
      ball.centerX.set(width.get() / 2);
      ball.centerY.set(height.get() / 2);
      ball.ball.centerXProperty().bind(ball.centerX);
      ball.ball.centerYProperty().bind(ball.centerY);
      ball.ball.setEffect(new Lighting());

      // случайное местоположение
      int w = random.nextInt(width.get());
      // A random coordinate is pushed one full diameter away from an edge it is too close to. For
      // example, with width 800 and diameter 90, 30 becomes 120 and 760 becomes 670.
      if (w - circleDiameter.get() < 0)
        w += circleDiameter.get();
      else if (w + circleDiameter.get() > width.get())
        w -= circleDiameter.get();
      ball.centerX.setValue(w);

      int h = random.nextInt(height.get());
      if (h - circleDiameter.get() < 0)
        h += circleDiameter.get();
      else if (h + circleDiameter.get() > height.get())
        h -= circleDiameter.get();
      ball.centerY.setValue(h);

      // шаг, в пикселях, сторонами прямоугольного треугольника
      int c = (int)(circleSpeed.get() * duration.toSeconds());

      // случайное направление движения
      double angle = random.nextInt(360);

      // nextInt(360) gives 0 to 359. The four axis angles set one component to zero, and the other
      // ranges split the step c into truncated parts. With c = 62 and angle 30, the radians of 60
      // give dx 31 and dy 53, moving right and down.
      if (angle == 0 || angle == 360)
      {
        ball.dx.setValue(c);
        ball.dy.setValue(0);
        ball.movingRight = true;
        ball.movingDown = true;
      }
      else if (angle == 90)
      {
        ball.dx.setValue(0);
        ball.dy.setValue(c);
        ball.movingRight = true;
        ball.movingDown = true;
      }
      else if (angle == 180)
      {
        ball.dx.setValue(c);
        ball.dy.setValue(0);
        ball.movingRight = false;
        ball.movingDown = true;
      }
      else if (angle == 270)
      {
        ball.dx.setValue(0);
        ball.dy.setValue(c);
        ball.movingRight = true;
        ball.movingDown = false;
      }
      else if (angle < 90)
      {
        angle = Math.toRadians(90 - angle);
        ball.dx.setValue((int)(c * Math.cos(angle)));
        ball.dy.setValue((int)(c * Math.sin(angle)));
        ball.movingRight = true;
        ball.movingDown = true;
      }
      else if (angle > 90 && angle < 180)
      {
        // For example, 120 becomes 60, giving dx = (int)(62·cos 30°) = 53 and dy = (int)(62·cos
        // 60°) = 31, moving left and down.
        angle = 180 - angle;
        ball.dx.setValue((int)(c * Math.cos(Math.toRadians(90 - angle))));
        ball.dy.setValue((int)(c * Math.cos(Math.toRadians(angle))));
        ball.movingRight = false;
        ball.movingDown = true;
      }
      else if (angle > 180 && angle < 270)
      {
        angle = angle - 180;
        ball.dx.setValue((int)(c * Math.cos(Math.toRadians(90 - angle))));
        ball.dy.setValue((int)(c * Math.cos(Math.toRadians(angle))));
        ball.movingRight = false;
        ball.movingDown = false;
      }
      else if (angle > 270 && angle < 360)
      {
        angle = 360 - angle;
        ball.dx.setValue((int)(c * Math.cos(Math.toRadians(90 - angle))));
        ball.dy.setValue((int)(c * Math.cos(Math.toRadians(angle))));
        ball.movingRight = true;
        ball.movingDown = false;
      }

      // позаботиться о том, чтобы нажатый шарик более не участвовал
      // в движении шариков
      ball.ball.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>()
      {
        @Override
        public void handle(MouseEvent t)
        {
          // The time and coordinates are truncated to int before being handed to bioRandom.
          int time = (int)System.nanoTime();
          int x = (int)t.getX();
          int y = (int)t.getY();
          int sceneX = (int)t.getSceneX();
          int sceneY = (int)t.getSceneY();

          // If bioRandom rejects the press, the circle stays in play.
          if (!bioRandom.addMouseEvent(x, y, sceneX, sceneY, time))
            return;

          // removed is true only if the circle was actually taken out of the group. From then on
          // the animation and collision checks skip it.
          ball.removed = ballsComponents.getChildren().remove(ball.ball);
          ballsComponents.requestFocus();
        }
      });

      balls.add(ball);
    }
  }

  /**
   * Изменить направление движения шаров, столкнувшихся со стенами или друг с другом.
   */
  private void checkForCollision()
  {
    // The flags are cleared on each tick, so they record only bounces applied during this tick.
    for (BallInfo b1 : balls)
      b1.intersected = false;

    for (BallInfo i1 : balls)
    {
      // A circle already flipped as the partner of an earlier one is skipped, so a colliding pair
      // is reversed only once per tick.
      if (i1.removed || i1.intersected)
        continue;

      // A wall bounce happens only while the circle is moving toward that wall. This keeps a
      // circle that still overlaps the wall after reversing from flipping straight back.
      Circle s1 = i1.ball;
      // по умолчанию
      i1.intersected = false;

      // рассчитать столкновение со стенами
      if ((s1.intersects(rightWall.getBoundsInLocal()) && i1.movingRight) || (s1.intersects(leftWall.getBoundsInLocal()) && !i1.movingRight))
      {
        i1.movingRight = !i1.movingRight;
        i1.intersected = true;
      }

      if ((s1.intersects(bottomWall.getBoundsInLocal()) && i1.movingDown) || (s1.intersects(topWall.getBoundsInLocal()) && !i1.movingDown))
      {
        i1.movingDown = !i1.movingDown;
        i1.intersected = true;
      }

      // A circle that bounced off a wall is not checked against other circles in the same tick.
      if (i1.intersected)
        continue;

      // рассчитать столкновение с другим шаром
      for (BallInfo i2 : balls)
      {
        if (i2.removed || i2.intersected)
          continue;

        Circle s2 = i2.ball;

        // Circle does not override equals, so this skips only the circle itself.
        if (s1.equals(s2))
          continue;

        // The test uses the other circle's bounding box, so corner near-misses count as hits. Both
        // circles reverse both their directions.
        if (s1.intersects(s2.getBoundsInLocal()))
        {
          i1.movingRight = !i1.movingRight;
          i1.movingDown = !i1.movingDown;

          i2.movingRight = !i2.movingRight;
          i2.movingDown = !i2.movingDown;

          i1.intersected = true;
          i2.intersected = true;

          // выйти из цикла после первого столкновения
          break;
        }
      }
    }
  }
}
