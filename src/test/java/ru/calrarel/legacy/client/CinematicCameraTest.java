/*
 * Starts the overload test scene and waits twelve ticks for third-person view. It then calls the
 * camera handler directly at partial tick 0 and checks yaw, pitch and distance against the point
 * half way between two shot keys.
 */
package ru.calrarel.legacy.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.main.Game;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import ru.calrarel.legacy.Play;

/** Job 20: CameraMixin's handler, called as the woven hook would be, places the camera of a running Алый резонанс shot. */
class CinematicCameraTest {
    @Test void renderPlacesTheCameraOfARunningShot() {
        Game g = Play.start("TestPilot", 4);
        g.tick(); g.line("/legacytest overload"); g.tick(12);
        assertEquals(CameraType.THIRD_PERSON_BACK, g.client.options.getCameraType());
        Camera camera = g.client.gameRenderer.mainCamera();
        CinematicCamera.render(camera, 0f);
        // The NIKS shot half way between its first two keys (-24: 155°, 10°, 10 blocks; 0: 165°, 3°, 9 blocks).
        assertEquals(160f, camera.yRot(), 1e-3);
        assertEquals(6.5f, camera.xRot(), 1e-3);
        Vec3 eye = g.client.player.getEyePosition(0f);
        // Expected position: the eye moved back along the camera's forward vector by 9.5 blocks,
        // the midpoint of 10 and 9.
        assertEquals(0, camera.position().distanceTo(eye.subtract(camera.forwardVector().scale(9.5))), 1e-4);
    }
}
